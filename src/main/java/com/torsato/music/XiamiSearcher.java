package com.torsato.music;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class XiamiSearcher implements SearchProvider {
    private static final String TAG = XiamiSearcher.class.getSimpleName();
    
    /**
     * Kept so the callback can request the next page of the same search; search() resets page to
     * 1.
     */
    private String query;
    private int page = 1;
    private HttpTask downloader;
    private XiamiResultHandler resultHandler;
    private SearchListener listener;
    private HttpTask.ResultCallback responseCallback = new HttpTask.ResultCallback() {
        @Override
        public void onResponse(int status, Header[] headers, byte[] msgBody) {
            // Any status from 200 to 299 counts as success.
            if (status / 100 != 2) {
                listener.onHttpError(status);
            } else {
                if (!resultHandler.isDone()) {
                    if (resultHandler.getError() != null) {
                        listener.onError();
                    } else {
                        listener.onNoResults();
                    }
                    resultHandler = null;
                } else {
                    listener.onResults(resultHandler.getSongs());
                    // a full first page may have more results on the next one
                    if (resultHandler.getSongs().size() >= 15 && page < 2) {
                        ++page;
                        // searchPage has already installed a new handler and task, so returning
                        // here keeps them from being cleared.
                        if (searchPage(query, page))
                            return;
                    }
                    resultHandler = null;
                    listener.onSearchComplete();
                }
            }
        }

        @Override
        public void onCancelled() {
            resultHandler = null;
        }

        @Override
        public void onError() {
            resultHandler = null;
            listener.onError();
        }
        
    };
    
    private final Map<String, String> requestHeaders = new HashMap<String, String>();

    public XiamiSearcher(SearchListener listener) {
        requestHeaders.put("Accept-Encoding", "gzip");
        requestHeaders.put("Cache-Control", "no-transform");
        this.listener = listener;
    }
    
    @Override
    public boolean search(String query) {        
        // The raw query is stored and then trimmed again in searchPage for each page.
        this.query = query;
        this.page = 1;
        return searchPage(query, page);
    }
    
    private boolean searchPage(String query, int page) {
        
        query = query.trim();
        if (query.length() == 0)
            return false;
        
        // The search in flight is cancelled, so its answer cannot read the new handler; for the
        // second page it is the first page's task, which has already answered.
        if (downloader != null) downloader.cancel(false);
        resultHandler = new XiamiResultHandler();
        downloader = new HttpTask(responseCallback, resultHandler);
                
        Uri.Builder builder = Uri.parse("http://www.xiami.com/search/song/page/").buildUpon();
        builder.appendPath(String.valueOf(page));
        builder.appendQueryParameter("key", query);
        
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(HttpTask.HttpRequest.HttpMethod.HTTP_GET, builder.build().toString(), requestHeaders);
        downloader.execute(request);
        return true;
    }

    public static boolean isXiamiUrl(String url) {
        if (url.contains("http://www.xiami.com/app/android/song"))
            return true;
        return false;
    }
    
    /**
     * done is true only after decode and parse both finish without an exception, and error holds
     * the exception otherwise; a non-2xx reply leaves both unset.
     */
    private static final class XiamiResultHandler extends HttpTask.ResponseHandler {
        private Exception error;
        private boolean done = false;
        private List<SongInfo> songs;
                
        public XiamiResultHandler() {
        }

        public Exception getError() {
            return error;
        }

        public boolean isDone() {
            return done;
        }

        public List<SongInfo> getSongs() {
            return songs;
        }

        @Override
        public void onResponse(int status, Header[] headers, byte[] msgBody) {
            if (status / 100 == 2) {
                String respString = null;
                try {
                    respString = HttpTask.decodeBody(headers, msgBody);
                } catch (IOException e) {
                    error = e;
                    e.printStackTrace();
                    return;
                }
                done = parseSongs(respString);
            }
        }

        /**
         * Keeps rows of table.track_list that have a song-name link, an artist link and a download
         * anchor, taking the text of the first link in each cell. Rows whose anchor onclick holds
         * no number are skipped without an error. Any exception stops parsing, keeps the songs
         * found so far and returns false.
         */
        private boolean parseSongs(String respString) {
            songs = new ArrayList<SongInfo>();
            boolean success = true;
            try {
                
                Elements rows = Jsoup.parse(respString, "").select("table.track_list tr");
                Elements titles;
                Elements artists;
                Elements links;
                for (int i = 0; i < rows.size(); ++i) {
                    titles = rows.eq(i).select("td.song_name a");
                    artists = rows.eq(i).select("td.song_artist a");
                    links = rows.eq(i).select("a.song_download");
                    if (links == null || titles == null || artists == null
                            || links.size() == 0 || titles.size() == 0 || artists.size() == 0)
                        continue;
                    
                    String onclickValue = links.attr("onclick");
                    String name = titles.first().text();
                    String artist = artists.first().text();
                    
                    // the song id is the first number in the onclick handler
                    Matcher matcher = Pattern.compile("\\d+").matcher(onclickValue);
                    if (matcher.find()) {
                        String id = matcher.group();
                        Uri.Builder builder = Uri.parse("http://www.xiami.com/app/android/song").buildUpon();
                        builder.appendQueryParameter("id", id);
                        
                        SongInfo song = new SongInfo(name, artist, builder.toString(), 0);
                        songs.add(song);
                    }
                }
                
            } catch (Exception e) {
                error = e;
                success = false;
            }

            return success;
        }
        
    }
    
    /**
     * run() does blocking network I/O on the calling thread; afterwards done tells whether songUrl
     * holds a non-empty location.
     */
    public static class XiamiLinkFetcher implements Runnable {
        protected boolean done = false;
        protected String songUrl;
        
        private String url;
        
        public XiamiLinkFetcher(String url) {
            this.url = url;
        }
        
        /**
         * Uses the same 15 s and 10 s timeouts and 2xx check as SogouLinkFetcher, then expects a
         * body shaped like {"song":{"song_location":"..."}}. It returns true only for a non-empty
         * location. A missing key or invalid JSON throws inside the second try, which sets songUrl
         * to empty and returns false.
         */
        private boolean fetchSongUrl() throws MalformedURLException, IOException {            
            final int BUFFER_SIZE = 1024;
            byte[] b = new byte[BUFFER_SIZE];
            
            URL aURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(10000);
            con.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            con.addRequestProperty("Cache-Control", "no-transform");
            con.addRequestProperty("Connection", "close");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
            
            try {
                // An IOException thrown here returns false, and the connection is disconnected.
                InputStream is = con.getInputStream();
                // Catches non-2xx codes that did not make getInputStream throw, such as an
                // unfollowed 3xx redirect.
                if (con.getResponseCode() / 100 != 2) {
                    return false;
                }
                
                int read = 0;
                while (true) {
                    read = is.read(b);
                    if (read == -1)
                        break;
                    baos.write(b, 0, read);
                }
                
            } catch (IOException e) {
                return false;
            } finally {
                con.disconnect();
            }
            
            try {
                
                String respString = new String(baos.toByteArray(), "utf-8");                
                JSONObject json = new JSONObject(respString);
                JSONObject song = json.getJSONObject("song");
                songUrl = song.getString("song_location");
                return songUrl != null && songUrl.length() != 0;
                
            } catch (Exception e) {
                songUrl = "";
            }
            
            return false;
        }

        @Override
        public void run() {
            // Reset first so an exception thrown from fetchSongUrl leaves done false.
            done = false;
            try {
                done = fetchSongUrl();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }

}
