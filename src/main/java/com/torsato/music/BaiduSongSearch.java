/*
 * Searches a remote song service by keyword, turns its JSON reply into SongInfo entries, and finds
 * the playable link for a chosen song through a list of proxies. search() stores a fresh
 * SearchResponseHandler in the shared result field and hands it, with listener, to an HttpTask.
 * The handler parses the body, and listener then reads the handler's outcome, reports it to the
 * SearchListener and clears result. UrlResolver is a separate Runnable whose run() fetches a proxy
 * list and then tries each proxy in turn, leaving resolvedUrl and finished for the caller to read
 * once run() returns.
 */
package com.torsato.music;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torsato.music.HttpTask.HttpRequest;
import com.torsato.music.HttpTask.HttpRequest.HttpMethod;

public class BaiduSongSearch implements SearchProvider {
	private static final String TAG = BaiduSongSearch.class.getSimpleName();
	
	/**
	 * Built once in the constructor and passed to every HttpRequest that search() creates.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private SearchProvider.SearchListener callback;
	
	private HttpTask searchTask;
	
	public BaiduSongSearch(SearchProvider.SearchListener callback) {
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0"); 
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "en-us,en;q=0.5");
		headers.put("Accept-Encoding", "gzip");
		headers.put("Cache-Control", "no-transform");
		
		this.callback = callback;
	}
	
	/**
	 * The test is a case-insensitive substring match, so the links built in parseSongs, which
	 * contain "nfwb.php", match; DownloadTask uses this to send such links through UrlResolver.
	 */
	public static boolean isProxyUrl(String url) {
		return url.toLowerCase().contains("fwb.php");
	}
	
	/**
	 * Bridges the HttpTask outcome to the SearchListener by reading the handler in result, which
	 * must already have been filled in for the 200 path to work.
	 */
	private HttpTask.ResultCallback listener = new HttpTask.ResultCallback() {

		@Override
		public final void onError() {
			result = null;
			callback.onError();
		}

		@Override
		public final void onResponse(int statusCode, 
									 Header[] headers, 
									 byte[] body) {			
			// Only 200 replies are parsed by the handler, so any other status is reported here
			// without consulting it.
			if(statusCode != 200) {
				callback.onHttpError(statusCode);
			} else {
				// An empty song_list still counts as success and reaches onResults with an empty
				// list; onNoResults is reached only when the handler recorded neither success nor
				// an error.
				if(!result.isSuccess()) {
					if(result.getError() != null) {
						callback.onError();
					} else {
						callback.onNoResults();
					}
					
					result = null;
				} else {
					// Results are delivered before onSearchComplete, and result is cleared between
					// the two calls.
					callback.onResults(result.getSongs());
					result = null;
					callback.onSearchComplete();
				}
			}
		}

		@Override
		public final void onCancelled() {
			result = null;
		}	
	};
	
	/**
	 * Holds one search's parse outcome; success stays false unless parseSongs runs to the end.
	 */
	private static final class SearchResponseHandler extends HttpTask.ResponseHandler {
		public SearchResponseHandler() {}
		
		private List<SongInfo> songs;
		private Exception error;
		private boolean success = false;
		
		public final Exception getError() { return error; }
		
		public final boolean isSuccess() { return success; }
		
		public final List<SongInfo> getSongs() { return songs; }

		@Override
		public final void onResponse(int statusCode, 
									 Header[] headers, 
									 byte[] body) {
			// Other statuses leave success false and error null; a body that cannot be decoded
			// records its exception and skips parsing.
			if(statusCode == 200) {
				String response = null;
				try {
					response = HttpTask.decodeBody(headers, body);
				} catch (IOException e) {
					error = e;
					e.printStackTrace();
					return;
				}
				
				success = parseSongs(response);
			}
		}
		
		/**
		 * songs is reset on each call. A missing or null song_list returns true with an empty
		 * list. A missing song_id throws JSONException, which makes the whole parse fail and keeps
		 * only the entries added so far. Html.fromHtml strips markup, so "<em>Foo</em>" becomes
		 * "Foo", and a missing duration defaults to 0.
		 */
		private boolean parseSongs(String result) {
			songs = new ArrayList<SongInfo>();
			
			try {
				JSONObject response = new JSONObject(result);
				if(response.isNull("song_list"))
					return true;
					
				JSONArray array = response.getJSONArray("song_list");
				
				for(int i = 0; i < array.length(); ++i) {
					JSONObject song = array.getJSONObject(i);
					
					if(song == null)
						continue;
					
					String artist = Html.fromHtml(song.optString("author")).toString();
					String name = Html.fromHtml(song.optString("title")).toString();
					String album = Html.fromHtml(song.optString("album_title")).toString();
					int length = song.optInt("file_duration", 0);
					
					String songId = song.getString("song_id");
					
					// For song id 123 this gives ".../v2/nfwb.php?magic=<hash>.123.mp3", where the
					// hash covers the id plus a fixed suffix; the "fwb.php" part is what
					// isProxyUrl later recognises.
					String url = "http://" + HttpUtils.API_HOST + "/v2/nfwb.php?magic=" + HttpUtils.hash(songId + "YOUR_SALT") + "." + songId + ".mp3";
					
					songs.add(new SongInfo(name, artist, album, url, length));
				}
				
				return true;
			} catch(JSONException je) {
				error = je;
			}
			
			return false;
		}
	}
	
	@Override 
	public final boolean search(String keyword) {
		// A blank keyword is rejected before any in-flight search is touched.
		if(keyword.trim().length() == 0)
			return false;
		
		// The search in flight is cancelled, so its answer cannot read the new handler.
		if (searchTask != null) searchTask.cancel(false);
		// The new handler is assigned before the new task is built, so listener reads this
		// search's handler.
		result = new SearchResponseHandler();
		searchTask = new HttpTask(listener,	result);
		  
		String url = null;
		try {
			// The keyword is trimmed and then URL-encoded as UTF-8, so "a b" becomes "a+b"; only
			// the first page of 30 results is requested.
			url = "http://tingapi.ting.baidu.com/v1/restserver/ting?method=baidu.ting.search.common&format=json&page_size=30&page_no=1&query=" + URLEncoder.encode(keyword.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false; // Must not happen.
		}
		
		HttpRequest request = new HttpRequest(HttpMethod.HTTP_GET, url, headers);		
		searchTask.execute(request);		
		
		return true;		
	}
	
	/**
	 * Shared by search() and listener; it holds the latest search's handler and is set back to
	 * null once the outcome has been delivered.
	 */
	private SearchResponseHandler result;

	/**
	 * run() calls fetchProxyList first, because that call sets sourceUrl and proxies, and then
	 * calls fetchSongUrl once per proxy.
	 */
	public static class UrlResolver implements Runnable {
		/**
		 * Bitrates in order of preference: 128 first, then 160, 192, 96, 80 and 64.
		 */
		private final int[] BITRATES = {128, 160, 192, 96, 80, 64};
		
		private String listUrl;
		private String sourceUrl;
		private InetSocketAddress[] proxies;
		/**
		 * Read by the caller after run() returns; DownloadTask calls run() directly on its own
		 * thread.
		 */
		protected String resolvedUrl;
		protected boolean finished = false;
		
		public UrlResolver(String url) {
			listUrl = url;
		}
		
		/**
		 * Fetches sourceUrl through the given proxy with an 8-second connect timeout, shorter than
		 * the 15 seconds used for the list fetch.
		 */
		private boolean fetchSongUrl(Proxy proxy) 
			throws MalformedURLException, IOException, JSONException {
			byte[] buffer = new byte[1024];
			HttpURLConnection conn = (HttpURLConnection)(new URL(sourceUrl)).openConnection(proxy);
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(10000);
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			conn.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
			conn.addRequestProperty("Connection", "close");
		    ByteArrayOutputStream out = new ByteArrayOutputStream(1024); 
		    				
			try {
				InputStream is = conn.getInputStream();
				// A non-2xx status or an I/O failure returns false instead of throwing, so run()
				// moves on to the next proxy.
				if(conn.getResponseCode() / 100 != 2) {
					conn.disconnect();
					return false;
				}
				
				int bytesRead = 0;
				while((bytesRead = is.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesRead);
				}
			} catch(IOException ioe) {
				return false;
			} finally {
				conn.disconnect();
			}
			
			// The body must hold songurl.url, an array of objects. Entries that lack file_bitrate
			// or file_link, or whose bitrate is not a number, are skipped, and for a repeated
			// bitrate the later link wins.
			String result = new String(out.toByteArray(), "utf-8");
			
			JSONObject response = new JSONObject(result);			
			JSONArray urls = response.getJSONObject("songurl").getJSONArray("url");
			Map<Integer, String> bitrates = new HashMap<Integer, String>();
			
			for(int i = 0; i < urls.length(); ++i) {
				if(urls.optJSONObject(i) == null)
					continue;
				
				JSONObject durl = urls.getJSONObject(i);
				String bitrate = durl.optString("file_bitrate", "");
				String url = durl.optString("file_link", "");
				
				if(bitrate.length() > 0 && url.length() > 0)
					try { 
						bitrates.put(Integer.parseInt(bitrate), url);
					} catch(NumberFormatException nfe) { }
			}
						
			// The first listed bitrate that is present wins, so {320, 96, 192} picks 192; if none
			// is present, the highest one is used, so {320, 256} picks 320.
			boolean found = false;
			for(int i = 0; i < BITRATES.length; ++i) {
				if(bitrates.containsKey(BITRATES[i])) {
					resolvedUrl = bitrates.get(BITRATES[i]);
					found = true;
					break;
				} 				
			}
			
			if(!found && bitrates.size() > 0) {
				int maxBitrate = -1;
				for(Map.Entry<Integer, String> e : bitrates.entrySet()) {
					if(e.getKey() > maxBitrate)
						maxBitrate = e.getKey();
				}
				
				if(bitrates.containsKey(maxBitrate)) {
					resolvedUrl = bitrates.get(maxBitrate);
					found = true;
				}
					
			}
			
			// If encoding the chosen link fails, this proxy counts as having found nothing.
			if(found) {
				try {
					resolvedUrl = HttpUtils.encodeUrl(resolvedUrl);
				} catch(URISyntaxException e) {
				    return false;
				} catch(MalformedURLException e) {
					return false;
				}
			}
			
			return found;
		}
		
		/**
		 * Fetched directly, without a proxy. The JSON must hold an "fwb" array of proxies and a
		 * "url" string, which becomes sourceUrl.
		 */
		private boolean fetchProxyList() 
			throws MalformedURLException, IOException, JSONException {
			byte[] buffer = new byte[1024];
			HttpURLConnection conn = (HttpURLConnection)(new URL(listUrl)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			conn.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
			conn.addRequestProperty("Cache-Control", "no-transform");
			conn.addRequestProperty("Connection", "close");
		    ByteArrayOutputStream out = new ByteArrayOutputStream(1024); 
		    				
			try {
				InputStream is = conn.getInputStream();
				if(conn.getResponseCode() / 100 != 2) {
					return false;
				}
				
				int bytesRead = 0;
				while((bytesRead = is.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesRead);
				}
			} catch(IOException ioe) {
				return false;
			} finally {
				conn.disconnect();
			}
			
			String result = new String(out.toByteArray(), "UTF-8");
			
			JSONObject response = new JSONObject(result);			
			JSONArray proxyList = response.getJSONArray("fwb");			
			sourceUrl = response.getString("url");
			
			proxies = new InetSocketAddress[proxyList.length()];
			for(int i = 0; i < proxyList.length(); ++i) {
				// "direct", in any case, leaves a null slot meaning no proxy. Other entries are
				// "host:port", so "proxyhost:8080" gives port 8080; an entry with no colon or a
				// non-numeric port fails the whole list.
				if(proxyList.getString(i).equalsIgnoreCase("direct")) {
					proxies[i] = null;
					continue;
				}
				
				if(proxyList.getString(i).split(":").length < 2) {
					return false;
				}
				
				try {
					proxies[i] = new InetSocketAddress(proxyList.getString(i).split(":")[0], Integer.parseInt(proxyList.getString(i).split(":")[1]));					
				} catch(NumberFormatException nfe) {
					return false;
				}
				
			}
			
			// An empty "fwb" array leaves nothing to try, so it counts as failure.
			return proxies.length > 0;
		}

		@Override
		public void run() {
			try {
				// Any failure here returns with finished still false.
				if(!fetchProxyList()) {
					return;
				}
				
			} catch(MalformedURLException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch(JSONException e) {
				e.printStackTrace();
				return;
			}
			
			// A null entry means a direct connection; a failing proxy moves on to the next one.
			for(int i = 0; i < proxies.length; ++i) {
				try {
					// The first proxy that succeeds sets finished; if every proxy fails, finished
					// stays false.
					if(fetchSongUrl(proxies[i] == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, proxies[i]))) {
						finished = true;
						return;
					}
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
