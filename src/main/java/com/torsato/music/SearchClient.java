/*
 * Runs a song search against a remote API and reports the outcome to a SearchListener. search()
 * starts an HttpTask with a fresh SearchParser, which decodes the body and builds SongInfo entries
 * from a JSON array. responseHandler then reads what the parser recorded and calls onHttpError,
 * onError or onNoResults, or onResults followed by onSearchComplete. The parser field is cleared
 * after a parsed outcome, an error or a cancel.
 */
package com.torsato.music;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchClient implements SearchProvider {
	private static final String TAG = SearchClient.class.getSimpleName();
	private SearchListener listener;
	private SearchParser parser;
	private HttpTask searchTask;
	
	private HttpTask.ResultCallback responseHandler = new HttpTask.ResultCallback() {
		@Override
		public final void onResponse(int status, Header[] headers, byte[] responseBody) {
			// Check for 200 status
			if (status != 200) {
				listener.onHttpError(status);
				return;
			}
			
			// Check for success
			if (!parser.isSucceeded()) {
				// A decode failure stores an exception and gives onError; invalid JSON
				// stores none, so it is reported as empty.
				if (parser.getException() != null) listener.onError();
				else listener.onNoResults();
				parser = null;
				return;
			}
			
			// Finally issue callback with data
			listener.onResults(parser.getSongs());
			parser = null;
			// onSearchComplete follows onResults only on this successful path.
			listener.onSearchComplete();
		}
		
		@Override
		public final void onError() {
			parser = null;
			listener.onError();
		}
		
		@Override
		public final void onCancelled() {
			// A cancelled search reports nothing to the listener.
			parser = null;
		}
	};
	
	/**
	 * Shared by every request this client sends; filled once in the constructor.
	 */
	private final Map<String, String> requestHeaders = new HashMap<String, String>();
	
	public SearchClient(SearchListener listener) {
		// Configure request headers
		requestHeaders.put("User-Agent", HttpUtils.getUserAgent());
		requestHeaders.put("Connection", "Keep-Alive");
		// Initialize client
		this.listener = listener;
	}
	
	@Override
	public final boolean search(String query) {
		// Bypass if empty
		final String trimmed = query.trim();
		// A query that is empty after trimming returns false and leaves any search in flight
		// alone.
		if (trimmed.length() != 0) {
			// Setup parser, after cancelling the search in flight so its answer cannot read it
			if (searchTask != null) searchTask.cancel(false);
			parser = new SearchParser();
			searchTask = new HttpTask(responseHandler, parser);
			// Generate request URL and start async task
			try {
				// URLEncoder turns spaces into + and a literal + into %2B, so only spaces become
				// %20; for example "a b" is sent as a%20b. At most 60 results are asked for, from
				// offset 0.
				String url = "http://www.mp3poisk.net/ajax.index.php?option=api&task=select&pass=YOUR_API_PASSWORD&client=YOUR_CLIENT_ID&" +
					"no_value=true&limit=60&offset=0&text=" + URLEncoder.encode(trimmed, "UTF-8").replace("+", "%20");
				HttpTask.HttpRequest searchRequest = new HttpTask.HttpRequest(HttpTask.HttpRequest.HttpMethod.HTTP_POST, url, requestHeaders);
				searchTask.execute(searchRequest);
				return true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private static final class SearchParser extends HttpTask.ResponseHandler {
		private Exception exception;
		private boolean succeeded;
		private List<SongInfo> songs;
		
		public SearchParser() {
			succeeded = false;
		}
		
		public final Exception getException() {
			return exception;
		}
		
		public final boolean isSucceeded() {
			return succeeded;
		}
		
		public final List<SongInfo> getSongs() {
			return songs;
		}
		
		@Override
		public final void onResponse(int statusCode, Header[] headers, byte[] responseBody) {
			// Only a 200 body is parsed; any other status leaves succeeded false and no exception.
			if (statusCode == 200) {
					String result;
				try {
					result = HttpTask.decodeBody(headers, responseBody);
				} catch (IOException e) {
					exception = e;
					e.printStackTrace();
					return;
				}
				succeeded = parseJson(result);
			}
		}
		
		private boolean parseJson(String json) {
			// A new list is made for each parse. It may hold entries added before a JSON error,
			// but succeeded is false in that case.
			songs = new ArrayList<SongInfo>();
			
			try {
				final JSONArray mainArray = new JSONArray(json);
				for (int i = 0; i < mainArray.length(); i++) {
					// An element that is not an object throws JSONException and fails the whole
					// parse.
					final JSONObject object = mainArray.getJSONObject(i);
					if (object != null) {
						// optString gives an empty string for a missing field; the name field is
						// taken as the artist.
						final String title = object.optString("title");
						final String artist = object.optString("name");
						final String album = object.optString("album");
						final String href = object.optString("href");
						String url;
						try {
							// Entries whose href cannot be encoded are skipped rather than failing
							// the parse.
							url = HttpUtils.encodeUrl(href);
						} catch (URISyntaxException e) {
							continue;
						} catch (MalformedURLException e) {
							continue;
						}
						songs.add(new SongInfo(title, artist, album, url, 0));
					}
				}
				return true;
			} catch (JSONException e) {}
			return false;
		}
	}
}
