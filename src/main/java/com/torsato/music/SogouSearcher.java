/*
 * Searches the mp3.sogou.com song listing for a query and reports the outcome to a SearchListener.
 * search() cancels any pending HttpTask, creates a fresh SogouResultHandler and sends a GET with
 * fixed browser-like headers. The handler decodes and parses the HTML reply into SongInfo entries,
 * and responseCallback reads the handler's done and error state to pick the listener call. The
 * resultHandler field is shared by search() and the callback, and is set to null once a reply,
 * cancellation or error comes back. SogouLinkFetcher is a separate Runnable that downloads one
 * song's page and extracts its download link into fields the caller reads after run().
 */
package com.torsato.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class SogouSearcher implements SearchProvider {
    private static final String TAG = SogouSearcher.class.getSimpleName();
    
    private HttpTask downloader;
    private SogouResultHandler resultHandler;
    private SearchListener listener;
    /**
     * Picks the listener call from the status and the handler's state. A non-200 status goes to
     * onHttpError, and a handler that finished parsing goes to onResults and then
     * onSearchComplete. Otherwise the call is onError or onNoResults, depending on whether the
     * handler stored an exception. A page with no matching rows still parses successfully, so it
     * arrives as onResults with an empty list, not as onNoResults.
     */
    private HttpTask.ResultCallback responseCallback = new HttpTask.ResultCallback() {
        @Override
        public void onResponse(int status, Header[] headers, byte[] msgBody) {
            if (status != HttpURLConnection.HTTP_OK) {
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

    public SogouSearcher(SearchListener listener) {
        requestHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
        requestHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        requestHeaders.put("Accept-Encoding", "gzip");
        requestHeaders.put("Cache-Control", "no-transform");
        this.listener = listener;
    }
    
    @Override
    public boolean search(String query) {
        // The trimmed query is URL-encoded as UTF-8, so "  love song " ends the URL in
        // query=love+song. A blank or all-space query returns false before anything is cancelled
        // or sent.
        query = query.trim();
        if (query.length() == 0)
            return false;
        
        // The search in flight is cancelled, so its answer cannot read the new handler.
        if (downloader != null) downloader.cancel(false);
        // Each search gets its own handler and task, since a handler holds the state of a single
        // reply.
        resultHandler = new SogouResultHandler();
        downloader = new HttpTask(responseCallback, resultHandler);
        String urlString = "http://mp3.sogou.com/music.so?pf=mp3&page=1&query=";
        try {
            query = URLEncoder.encode(query, "UTF-8");
            urlString += query;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return false;
        }
        
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(HttpTask.HttpRequest.HttpMethod.HTTP_GET, urlString, requestHeaders);
        downloader.execute(request);
        return true;
    }

    public static boolean isSogouUrl(String url) {
        url = url.toLowerCase();
        if (url.contains("mp3.sogou.com"))
            return true;
        return false;
    }
    
    /**
     * Records one reply's outcome: done is true only after the body decoded and every row parsed
     * without an exception, error holds the exception of a failed decode or parse, and songs stays
     * null until parsing starts.
     */
    private static final class SogouResultHandler extends HttpTask.ResponseHandler {
        private Exception error;
        private boolean done = false;
        private List<SongInfo> songs;
        
        public SogouResultHandler() {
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
            if (status == HttpURLConnection.HTTP_OK) {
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
         * Keeps rows of table#songlist whose id starts with musicmc_ and that contain both a
         * checkbox input carrying title and artist and a download anchor; rows missing either are
         * skipped. Any exception ends the loop, keeps the songs added so far and returns false
         * with error set.
         */
        private boolean parseSongs(String respString) {
            songs = new ArrayList<SongInfo>();
            boolean success = true;
            try {
                
                Elements rows = Jsoup.parse(respString, "").select("table#songlist tr[id^=musicmc_]");
                Elements columns;
                Elements links;
                for (int i = 0; i < rows.size(); ++i) {
                    columns = rows.eq(i).select("input[id^=checkboxmc_]");
                    links = rows.eq(i).select("a[onclick^=window.open('/down.so]");
                    if (columns == null || links == null
                            || columns.size() == 0 || links.size() == 0)
                        continue;
                    
                    String title;
                    String artist;
                    try {
                        // Elements.attr reads the attribute from the first matched element that
                        // has it. The values are percent-encoded, and a malformed escape such as
                        // "%zz" throws IllegalArgumentException, which abandons the whole parse
                        // through the outer catch.
                        String utf8title = columns.attr("t");
                        utf8title = URLDecoder.decode(utf8title, "gb2312");
                        String utf8artist = columns.attr("s");
                        utf8artist = URLDecoder.decode(utf8artist, "gb2312");
                        
                        title = utf8title;
                        artist = utf8artist;
                    } catch (UnsupportedEncodingException e) {
                        // Reached only when the runtime lacks the gb2312 charset; the same text is
                        // then decoded as UTF-8.
                        String utf8title = columns.attr("t");
                        utf8title = URLDecoder.decode(utf8title, "utf-8");
                        String utf8artist = columns.attr("s");
                        utf8artist = URLDecoder.decode(utf8artist, "utf-8");
                        
                        title = utf8title;
                        artist = utf8artist;
                    }
                    
                    // the download path is the first single-quoted part of the onclick handler
                    String onclickValue = links.attr("onclick");
                    int start = onclickValue.indexOf('\'');
                    int end = onclickValue.indexOf('\'', start + 1);
                    String link = onclickValue.substring(start + 1, end);
                    String infoUrl = "http://mp3.sogou.com" + link;
                    
                    SongInfo song = new SongInfo(title, artist, infoUrl, 0);
                    songs.add(song);
                }
                
            } catch (Exception e) {
                error = e;
                success = false;
            }

            return success;
        }
        
    }
    
    /**
     * run() does blocking network I/O on whichever thread calls it. Afterwards, success tells
     * whether link holds the href of the page's a.dlbtn anchor, passed through
     * HttpUtils.encodeUrl.
     */
    public static class SogouLinkFetcher implements Runnable {
        protected String link;
        protected boolean success = false;
        
        private String url;
        
        public SogouLinkFetcher(String url) {
            this.url = url;
        }
        
        /**
         * Connects with a 15 s connect and 10 s read timeout, reads the whole body into memory,
         * and returns true only when the status is 2xx and an a.dlbtn anchor is found. Errors from
         * new URL and openConnection are thrown to run(), while read errors and non-2xx statuses
         * return false.
         */
        private boolean fetchLink() throws MalformedURLException, IOException {
            
            final int BUFFER_SIZE = 1024;
            byte[] b = new byte[BUFFER_SIZE];
            
            URL aURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection) aURL.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(10000);
            con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");      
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
                
                // The page is decoded as UTF-8 whatever charset the server declares.
                String htmlCode = new String(baos.toByteArray(), "utf-8");
                Elements linkTag = Jsoup.parse(htmlCode, "").select("a.dlbtn");
                if (linkTag == null || linkTag.size() == 0)
                    return false;
                String link = linkTag.attr("href");
                link = HttpUtils.encodeUrl(link);
                this.link = link;
                return true;
                
            } catch (Exception e) {
                // This assigns the link field, since the local of the same name is out of scope
                // here; a failed parse leaves link empty and returns false.
                link = "";
            }
            
            return false;
        }

        @Override
        public void run() {
            // Reset first so an exception thrown from fetchLink leaves success false rather than a
            // previous run's value.
            success = false;
            try {
                success = fetchLink();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }

}
