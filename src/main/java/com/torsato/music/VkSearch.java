/*
 * Runs a search in two HTTP steps and reports to a SearchListener. search posts a JSON body with
 * the query and an MD5 value to the API host. jsonCallback reads a url from the reply and starts a
 * GET for it with a fresh VkResultHandler. The handler parses the JSON song list inside that task,
 * and audioCallback reports its outcome as onError, onNoResults, or onResults then
 * onSearchComplete. The result field links the second request's handler to audioCallback and is
 * cleared whenever the handler's outcome is reported.
 */
package com.torsato.music;

import android.text.Html;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSearch implements SearchProvider {
	
	private static final String TAG = VkSearch.class.getSimpleName();
	
	private SearchListener listener;
	
	private HttpTask searchTask;
	private VkResultHandler result;
	
	/**
	 * headers serve the second request for the song list, and apiHeaders serve the first, the API
	 * call; the LinkedHashMap keeps the API headers in insertion order.
	 */
	private final Map<String,String> headers = new HashMap<String, String>();
	private final Map<String,String> apiHeaders = new LinkedHashMap<String, String>();
	
	/**
	 * Used only for the API request; the song-list request sends the fixed browser User-Agent in
	 * headers.
	 */
	private final String userAgent;

	public VkSearch(SearchListener listener, String userAgent) {
		this.userAgent = userAgent;
		
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "en-us,en;q=0.5");
		headers.put("Accept-Encoding", "gzip");
		headers.put("Referrer", "http://vk.com/");
		headers.put("Cache-Control", "no-transform");
		this.listener = listener;
	}
	
	@Override
	public final boolean search(String query) {
		
		// A whitespace-only query returns false before any request is cancelled or sent.
		query = query.trim();
		if (query.length() == 0) {
			return false;
		}
		
		// The magic value is the MD5 of the trimmed query followed by a fixed suffix: 32 lowercase
		// hex characters, or an empty string if MD5 is unavailable.
		String md5Str = md5(query + "YOUR_API_SALT");
		byte[] postData = null;
		
		JSONObject json = new JSONObject();
		try {
			json.put("query", query);
			json.put("magic", md5Str);
			postData = json.toString().getBytes("UTF-8");
		} catch (JSONException e) {
			// Neither failure is expected for two string values and UTF-8; both surface as
			// unchecked exceptions rather than a false return.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		// The search in flight, at either step, is cancelled so its answer cannot read result.
		if (searchTask != null) searchTask.cancel(false);
		searchTask = new HttpTask(jsonCallback);
		
		apiHeaders.clear();
		
		apiHeaders.put("User-Agent", userAgent);
		apiHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		apiHeaders.put("Accept-Language", "en-us,en;q=0.5");
		apiHeaders.put("Accept-Encoding", "gzip");
		apiHeaders.put("Cache-Control", "no-transform");
		
		HttpTask.HttpRequest request = new HttpTask.HttpRequest(HttpTask.HttpRequest.HttpMethod.HTTP_POST, 
									"http://" + HttpUtils.API_HOST + "/v2/api.php",
									apiHeaders,
									"application/json",
									postData);
		searchTask.execute(request);
		return true;
	}
	
	/**
	 * Hashes the string's bytes in the platform default encoding; each byte is masked with 0xff
	 * and printed as two hex digits, so 0x0a gives '0a' and -1 gives 'ff'.
	 */
	static String md5(String string) {
		MessageDigest messageDigest = null;
		
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		
		messageDigest.update(string.getBytes());
		byte[] digestBytes = messageDigest.digest(); 
		StringBuffer md5Str = new StringBuffer();
		
		for (int i=0; i<digestBytes.length; i++) {
			md5Str.append(String.format("%02x", digestBytes[i] & 0xff));
		}
		
		return md5Str.toString().toLowerCase();
	}
	
	/*
	 * JSON callback
	 */
	private HttpTask.ResultCallback jsonCallback = new HttpTask.ResultCallback() {
		
		@Override
		public final void onError() {
			listener.onError();
		}
		
		@SuppressWarnings("unused")
		@Override
		public final void onResponse(int statusCode, Header[] headers,
			byte[] data) {
			String jsonStr = null;
			
			try {
				jsonStr = HttpTask.decodeBody(headers, data);
			} catch (IOException e) {
				listener.onError();
				return;
			}
			
			// The body is decoded before the status is checked, so a decode failure reports
			// onError even for a non-200 reply.
			switch (statusCode) {
			case 200:
				try {
					JSONObject jObject = new JSONObject(jsonStr);
					// optString returns an empty string when url is missing, so that case is not
					// caught here and the GET is started with an empty address.
					String audioUrl = jObject.optString("url");
					// result must be assigned before execute because audioCallback reads it when
					// the GET finishes.
					result = new VkResultHandler();
					searchTask = new HttpTask(audioCallback, result);
					
					HttpTask.HttpRequest request = new HttpTask.HttpRequest(
											HttpTask.HttpRequest.HttpMethod.HTTP_GET, 
											audioUrl,
											VkSearch.this.headers);
					searchTask.execute(request);
				} catch (JSONException e) {
					listener.onError();
				}
				break;
				
			default:
				listener.onHttpError(statusCode);
				break;
			}
		}
		
		@Override
		public final void onCancelled() {
			
		}
	};
	
	/*
	 * Audio callback
	 */
	private HttpTask.ResultCallback audioCallback = new HttpTask.ResultCallback() {
		
		@Override
		public final void onError() {
			result = null;
			listener.onError();
		}
		
		@Override
		public final void onResponse(int statusCode, Header[] headers,
				byte[] data) {
			
			if (statusCode != 200) {
				listener.onHttpError(statusCode);
			} else {
				// An empty song array still parses as success, so onNoResults follows only when
				// the handler neither succeeded nor stored an error.
				if (!result.isSucceeded()) {
					if (result.getError() != null) {
						listener.onError();
					} else {
						listener.onNoResults();
					}
					result = null;
				} else {
					listener.onResults(result.getSongs());
					listener.onSearchComplete();
					result = null;
				}
			}
		}
		
		@Override
		public final void onCancelled() {
			result = null;
		}
	};
	
	/*
	 * Handles json response from server
	 */
	private static final class VkResultHandler extends HttpTask.ResponseHandler {
		
		private boolean succeeded = false;
		private Exception error;
		private List<SongInfo> songs;

		public VkResultHandler() {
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
		public final void onResponse(int statusCode, Header[] headers, byte[] data) {
			// Non-200 bodies are not parsed, so succeeded stays false and error stays null.
			if (statusCode != 200) {
				return;
			}
			
			String jsonStr = null;
			try {
				jsonStr = HttpTask.decodeBody(headers, data);
			} catch (IOException e) {
				error = e;
				e.printStackTrace();
				return;
			}
			succeeded = parseResults(jsonStr);
		}
		
		/*
		 * Returns false if the JSON response could not be parsed
		 */
		private boolean parseResults(String jsonStr) {
			// The list is created first, so after a parse error getSongs holds the songs added
			// before it.
			songs = new ArrayList<SongInfo>();
			
			try {
				JSONObject jObject = new JSONObject(jsonStr);
				JSONArray resultsArray = jObject.getJSONArray("response");
				
				// Parsing starts at index 1, so element 0 is never read as a song and an array of
				// length 1 yields an empty list.
				for (int i=1; i<resultsArray.length(); i++) {
					
					// An element may wrap its fields in an "audio" object or carry them directly;
					// the fallback uses the element itself.
					JSONObject result = 
							resultsArray.getJSONObject(i).optJSONObject("audio");
					
					if (result == null) {
						result = resultsArray.getJSONObject(i);
					}
					
					// A missing artist, title, duration or url field, or an element that is not an
					// object, throws JSONException and fails the whole response, not just that
					// entry.
					if (result != null) {
						String artist = Html.fromHtml(result.getString("artist")).toString();
						String songTitle = Html.fromHtml(result.getString("title")).toString();
						int duration = result.getInt("duration");
						String musicUrl = result.getString("url");
						
						songs.add(new SongInfo(songTitle, artist, musicUrl, duration));
					}
				}
			} catch (JSONException e) {
				return false;
			}
			
			return true;
		}
	} /* end of VkResultHandler */
}
