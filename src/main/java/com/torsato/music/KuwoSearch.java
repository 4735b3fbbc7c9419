/*
 * Searches a music site's HTML results page and turns each result row into a SongInfo that carries
 * a link built from the row id. search encodes the trimmed query into a GET URL, creates a fresh
 * KuwoResultHandler and HttpTask, and starts the task. The handler parses the body inside the
 * task, and httpCallback then reads the handler's outcome and reports it to the SearchListener as
 * an error, no results, or results followed by completion. The resultHandler field is shared
 * between search and the callback, and each callback outcome other than a non-200 status clears
 * it. Mp3UrlFetcher is a separate Runnable that downloads one page and builds a direct audio URL
 * from two tags in it.
 */
package com.torsato.music;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class KuwoSearch implements SearchProvider {
	
	private static final String TAG = KuwoSearch.class.getSimpleName();
	
	/**
	 * The test is a case-insensitive substring match, so the domain anywhere in the string
	 * matches, even inside a query string; a null url throws NullPointerException.
	 */
	public static boolean isKuwoUrl(String url) {
		return url.toLowerCase().contains("kuwo.cn");
	}
	
	private SearchListener listener;
	
	private HttpTask searchTask;
	private KuwoResultHandler resultHandler;
	
	/**
	 * Built once in the constructor and passed to every search request this instance sends.
	 */
	private final Map<String,String> headers = new HashMap<String, String>();

	public KuwoSearch(SearchListener listener) {
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Encoding", "gzip");
		headers.put("Cache-Control", "no-transform");
		this.listener = listener;
	}
	
	@Override 
	public final boolean search(String query) {
		// A whitespace-only query counts as empty and returns false before any running search is
		// cancelled or anything is sent.
		query = query.trim();
		if (query.length() == 0) {
			return false;
		}
		// Each search gets a fresh handler so that state from an earlier search cannot leak in.
		// The callback reads this field, so it must be set before execute, and the search in
		// flight is cancelled so that its answer cannot read it.
		if (searchTask != null) searchTask.cancel(false);
		resultHandler = new KuwoResultHandler();
		searchTask = new HttpTask(httpCallback, resultHandler);
		
		String queryStr = null;
		try {
			// Only the first results page (pn=1) is requested; URLEncoder percent-encodes the
			// query as UTF-8 and turns a space into '+'.
			queryStr = "http://sou.kuwo.cn/ws/NSearch?type=music&ctype=&pn=1&key=" + URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		HttpTask.HttpRequest request = new HttpTask.HttpRequest(
								HttpTask.HttpRequest.HttpMethod.HTTP_GET, queryStr, headers);
		searchTask.execute(request);
		// True only means the request was started; the outcome arrives later through httpCallback.
		return true;
	}
	
	/*
	 * HTTP callback
	 */
	private HttpTask.ResultCallback httpCallback = new HttpTask.ResultCallback() {
		
		// A transport failure drops the handler and reports a generic error; no onSearchComplete
		// follows it.
		@Override
		public final void onError() {
			resultHandler = null;
			listener.onError();
		}
		
		@Override
		public final void onResponse(int statusCode, Header[] headers,
			byte[] data) {
			
			// The handler ignores non-200 responses, so its flags hold nothing useful here and
			// only the status is passed on.
			if (statusCode != 200) {
				listener.onHttpError(statusCode);
			} else {
				// A page with no matching rows still parses successfully and goes to onResults as
				// an empty list; onNoResults is reached only when the handler neither succeeded
				// nor stored an error.
				if (!resultHandler.isSucceeded()) {
					if (resultHandler.getError() != null) {
						listener.onError();
					} else {
						listener.onNoResults();
					}
					resultHandler = null;
				} else {
					// The order is results, then clearing the handler, then onSearchComplete.
					listener.onResults(resultHandler.getSongs());
					resultHandler = null;
					listener.onSearchComplete();
				}
			}
		}
		
		@Override
		public final void onCancelled() {
			resultHandler = null;
		}
	};
	
	/**
	 * Runs inside HttpTask with the raw response and keeps the outcome for httpCallback to read:
	 * the success flag, the exception that stopped it, and the parsed songs.
	 */
	private static final class KuwoResultHandler extends HttpTask.ResponseHandler {
		
		private boolean succeeded = false;
		private Exception error;
		private List<SongInfo> songs;
		
		public KuwoResultHandler() {
			super();
		}
		
		public final Exception getError() {
			return error;
		}
		
		public final boolean isSucceeded() {
			return succeeded;
		}
		
		public final List<SongInfo> getSongs() {
			return songs;
		}
		
		@Override
		public final void onResponse(int statusCode, Header[] headers,
				byte[] data) {
			
			// Non-200 bodies are not parsed, so succeeded stays false and error stays null.
			if (statusCode != 200) {
				return;
			}
			
			String htmlStr = null;
			try {
				htmlStr = HttpTask.decodeBody(headers, data);
			} catch (IOException e) {
				// Keeping the decode failure as error makes the callback report onError instead of
				// onNoResults.
				error = e;
				e.printStackTrace();
				return;
			}
			
			succeeded = parseResults(htmlStr);
		}
		
		/*
		 * Returns false if the HTML result page could not be parsed
		 */
		private boolean parseResults(String htmlStr)  {	
			// The list is created before parsing, so after a parse failure getSongs returns the
			// rows added before the exception, not null.
			songs = new ArrayList<SongInfo>();
			try {
				
				// Each ul.itemUl element is one result row; a page without any yields an empty
				// list and still counts as success.
				Elements ulElements = Jsoup.parse(htmlStr, "").select("ul.itemUl");
				
				for (int i=0; i<ulElements.size(); i++) {
					Elements idObjE = ulElements.eq(i).select("input.chPut");
					Elements nameE = ulElements.eq(i).select("li.songName a");
					Elements authorE = ulElements.eq(i).select("li.songer a");
					
					// A row missing its id input, song link or singer link is skipped instead of
					// failing the whole page.
					if (idObjE == null || 
							nameE == null || authorE == null 
								|| idObjE.size() == 0 
									|| nameE.size() == 0 
									|| authorE.size() == 0) {
						continue;
					}
					
					// val() and attr() read the first matching element, so a row with several
					// singer links keeps only the first artist.
					String id = idObjE.val();
					// Html.fromHtml turns entities in the title attribute into plain text, so
					// '&amp;' becomes '&'.
					String title = Html.fromHtml(nameE.attr("title")).toString();
					String artist = Html.fromHtml(authorE.attr("title")).toString();
					// The link is built from the row id, so id 123 gives
					// '...getMuiseByRid?rid=MUSIC_123'; this page gives no duration, so 0 is
					// passed.
					String mp3Url = "http://player.kuwo.cn/webmusic/st/getMuiseByRid?rid=MUSIC_" + id;
					songs.add(new SongInfo(title, artist, mp3Url, 0));
				}	
			} catch (Exception e) {
				error = e;
				return false;
			}
			
			return true;
		}
	} /* end of KuwoResultHandler */
	

	/**
	 * run sets found and, on success, url; they are plain fields, so another thread should read
	 * them only after run has returned, for example after joining the thread.
	 */
	public static class Mp3UrlFetcher implements Runnable {
	
		protected String url;
		protected boolean found = false;
		private String pageUrl;
		
		public Mp3UrlFetcher(String pageUrl) {
			super();
			this.pageUrl = pageUrl;
		}
		
		private boolean fetch() throws MalformedURLException, IOException {
			// This is a blocking connection that waits up to the 15 s connect and 10 s read
			// timeouts, and on Android it must not run on the main thread.
			HttpURLConnection urlConnection = (HttpURLConnection)(new URL(pageUrl)).openConnection();
			byte[] buffer = new byte[1024];
			
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(10000);
			urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			urlConnection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			urlConnection.addRequestProperty("Cache-Control", "no-transform");
			urlConnection.addRequestProperty("Accept-Encoding", "gzip");
			urlConnection.addRequestProperty("Connection", "close");
			
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream(1024);
			
			try {
				// getInputStream throws IOException for error statuses, which returns false below;
				// dividing by 100 accepts any 2xx code, e.g. 204 / 100 = 2.
				InputStream is = urlConnection.getInputStream();
				if (urlConnection.getResponseCode() / 100 != 2) {
					return false;
				}
				// gzip asked for by hand is not unzipped by the connection, so it is done here.
				if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				
	            int bytesRead = 0;
	            
	            while ((bytesRead = is.read(buffer)) != -1) {
	                byteArrayOS.write(buffer, 0, bytesRead);
	            }
			} catch (IOException e) {
				return false;
			} finally {
				// disconnect runs on every path, including the early returns of false.
				urlConnection.disconnect();
			}
			
			// The body is decoded as UTF-8 whatever charset the response declares.
			String htmlStr = new String(byteArrayOS.toByteArray(), "utf-8");
			String mp3path = "";
			String mp3dl = "";
			
			int mp3pathStart = htmlStr.indexOf("<mp3path>");
			int mp3pathEnd = htmlStr.indexOf("</mp3path>");
			int mp3dlStart = htmlStr.indexOf("<mp3dl>");
			int mp3dlEnd = htmlStr.indexOf("</mp3dl>");
		
			// indexOf finds the first occurrence of each tag. A missing tag or an empty value is
			// rejected: with '<mp3path>' at index 10 the value starts at 19, so an end tag at
			// index 19 or earlier fails.
			if (mp3pathStart == -1 || mp3pathEnd == -1 || mp3pathEnd <= mp3pathStart + 9) {
				return false;
			}
			mp3pathStart += 9; // length of "<mp3path>"
			mp3path = htmlStr.substring(mp3pathStart, mp3pathEnd);
			
			if (mp3dlStart == -1 || mp3dlEnd == -1 || mp3dlEnd <= mp3dlStart + 7) {
				return false;
			}
			
			mp3dlStart += 7; // length of "<mp3dl>"
			mp3dl = htmlStr.substring(mp3dlStart, mp3dlEnd);
			
			url = "http://" + mp3dl + mp3path;
			try {
				url = HttpUtils.encodeUrl(url);
			} catch (Exception e) {
				// This failure leaves url empty instead of holding the unencoded address.
				url = "";
				return false;
			} 
			
			return true;
		}
		
		@Override
		public void run() {
			// found is reset first, so it stays false when fetch throws, and a second run reports
			// only its own attempt.
			found = false;
			try {
				found = fetch();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} /* end of Mp3UrlFetcher */

}
