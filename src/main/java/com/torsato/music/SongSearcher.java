package com.torsato.music;

import android.text.Html;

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

/**
 * Implements a song search functionality.
 */
public class SongSearcher implements SearchProvider {
	private static final String TAG = SongSearcher.class.getSimpleName();
	/**
	 * A new task and handler are created on each search. The handler is set to null once its
	 * outcome has been delivered.
	 */
	private HttpTask task; // used to hold the background http task
	private SearchResponseHandler handler; // our http handler object
	
	/**
	 * the listener that gets called back when a search has completed 
	 * and results are ready, or when it has failed.
	 */
	private SearchListener listener;
	
	/**
	 * stored http request headers, because this can be easily reused, 
	 * we store it here as part of the class itself rather than creating a new one
	 * per each http request.
	 */
	private final Map<String, String> requestHeaders = new HashMap<String, String>();
	
	/**
	 * our callback handler object that will get notified when the song search 
	 * returns. It passes the parsed song list, or the failure, on to the listener.
	 */
	private HttpTask.ResultCallback callback = new HttpTask.ResultCallback() {

		// This runs on the UI thread. By this point the handler has already decoded and parsed the
		// body on the background thread.
		@Override
		public void onResponse(int statusCode, Header[] headers,
				byte[] responseBody) {
			
			// if the http status code does not equal 200, 
			// it means there's a server error
			if (statusCode != 200) {
				listener.onHttpError(statusCode); // reports http error
			}
			else {
				
				// if the handler could not parse the response, 
				// we report the failure to the listener.
				if(!handler.isSuccess()) {
					// if the handler has an error set, we report an error
					// else, no results are available, we report that.
					if(handler.getError() != null) {
						// An error is set only when the body could not be decoded. A body that is
						// not valid JSON leaves error null, so it is reported as no results.
						listener.onError();
					}
					else {
						listener.onNoResults();
					}
					
					handler = null; // get rid of the handler
				}
				else {
					// parse completed, success.
					// we pass the returned results to the listener.
					listener.onResults(handler.getSongs());
					
					// get rid of the handler, was needed only to get to the result list.
					handler = null;
					// onSearchComplete follows only a successful parse. An empty "songs" array still
					// counts as success and arrives through onResults as an empty list, not
					// through onNoResults.
					listener.onSearchComplete();
				}
			}
		}

		@Override
		public void onCancelled() {
			// A cancellation is not reported to the listener.
			handler = null; // get rid of the handler
		}

		@Override
		public void onError() {
			handler = null; // get rid of the handler
			listener.onError(); // reports a request failure
		}
		
	};
	
	/**
	 * our constructor that requires an implementation of the search listener to
	 * be passed in order to report search results and other associated misc states.
	 * @param listener
	 */
	public SongSearcher(SearchListener listener) {
		// initializes our reusable headers
		requestHeaders.put("User-Agent", HttpUtils.getUserAgent());
		// These headers are shared by every search. The same map goes into each request, so the
		// Referrer entry is overwritten by the next search.
		requestHeaders.put("X-Requested-With", "XMLHttpRequest");
		requestHeaders.put("Accept", "application/json, text/javascript, */*; q=0.01");
		requestHeaders.put("Accept-Language", "en-US,en;q=0.5");
		requestHeaders.put("Accept-Encoding", "gzip, deflate");
		requestHeaders.put("Cache-Control", "no-transform");
		
		// notice that we don't bother adding the "referrer" header because it will 
		// contain the particular search query for that search.
		
		// stores the listener passed to us in the local variable so we can use it elsewhere.
		this.listener = listener;
	}
	
	/**
	 * Starts a search for the given query, returns false if the query is 
	 * empty or could not be encoded.
	 */
	@Override
	public final boolean search(String query) {
		// make sure we are not searching thin air, no sense wasting time.
		query = query.trim();
		
		// The query is trimmed before this check, so whitespace-only input counts as empty. A null
		// query throws at trim.
		if(query.length() == 0) {
			// the search string was empty, we don't do search for non-existing search strings!
			return false; 
		}
		
		// cancel the search in flight, so its answer cannot read the new handler
		if (task != null) task.cancel(false);
		// create our handler and our async http task objects
		handler = new SearchResponseHandler();
		// A fresh task is needed per search because an AsyncTask can be executed only once.
		task = new HttpTask(callback, handler);
		
		// encode the query string because it may contain spaces and other characters 
		// that are not allowed in a url.
		String searchQuery = null;
		
		try {
			// we compose the search url string, url encoding the query as we go
			searchQuery = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
			// URLEncoder turns spaces into "+", and these are swapped for %20, so "daft punk"
			// becomes daft%20punk. A literal "+" is already %2B, so it is untouched. Only the
			// first 20 results are requested.
			query = "http://www.ex.fm/api/v3/song/search/" + searchQuery + "?start=0&results=20";
			
			// adds the referrer header which is set to the search link on ex.fm
			requestHeaders.put("Referrer", "http://www.ex.fm/search/" + searchQuery);
		}
		catch (UnsupportedEncodingException e) {
			// print the stack trace and quit because search has failed.
			e.printStackTrace();
			// UTF-8 is always supported in Java, so this branch does not run in practice. It would
			// return before the task executes.
			return false;
		}
		
		// creates a request object and fill the request headers into it
		HttpTask.HttpRequest request = new HttpTask.HttpRequest(HttpTask.HttpRequest.HttpMethod.HTTP_GET, query, requestHeaders);
		
		// executes the http task
		task.execute(request);
		
		// the search has been started
		return true;
	}

	/**
	 * our response handler object that is responsible for parsing the retrieved json results and 
	 * producing the list of found songs.
	 */
	private static final class SearchResponseHandler extends HttpTask.ResponseHandler {
		
		// our list result
		private List<SongInfo> songs;
		
		// used to check for an error when the operation fails.
		private Exception error;
		
		// operation success flag.
		private boolean success = false;
		
		public SearchResponseHandler() {
		}
		
		public final Exception getError() {
			return this.error;
		}
		
		public final boolean isSuccess() {
			return this.success;
		}
		
		public final List<SongInfo> getSongs() {
			return songs;
		}

		@Override
		public void onResponse(int statusCode, Header[] headers,
				byte[] responseBody) {
			
			// if everything is fine, we parse the json objects to the list
			// of song info objects, each representing a remote record for 
			// each song.
			if (statusCode == 200) {
				// decode the response body using the helper function available 
				// in the http task class, this handles gzip content encoding.
				String json;
				
				try {
					json = HttpTask.decodeBody(headers, responseBody);
				} catch (IOException e) {
					// whoops! couldn't get a string out of it, report the error
					// to caller by setting it in the "error" field of the class.
					error = e;
					e.printStackTrace();
					return;
				}
				
				// Any status other than 200 leaves success false and error null.
				success = parseSongs(json);
			}
		}

		/**
		 * parses the given json string and creates a 
		 * list of songs from it.
		 * 
		 * @param json
		 * @return true or false based on parse results
		 */
		private boolean parseSongs(String json) {
			// An item whose url cannot be resolved is skipped and the others are kept. A missing
			// "songs" array or an item without "url" throws JSONException, which fails the whole
			// parse.
			boolean success = true;
			
			songs = new ArrayList<SongInfo>();
			
			try {
				// the json results hold a "songs" array of objects, each with
				// "artist", "title" and "url" values.
				JSONObject rootObject = new JSONObject(json);
				JSONArray songsArray = rootObject.getJSONArray("songs");
				
				for(int i = 0; i < songsArray.length(); i++) {
					JSONObject itemObject = songsArray.getJSONObject(i);
					
					if(itemObject != null) {
						// extract the artist, title and download url from the item object.
						String artist = itemObject.isNull("artist") ? 
								"Unknown" : itemObject.optString("artist", "Unknown");
								 
						// A missing title becomes an empty string.
						String title = itemObject.optString("title");
						String url = itemObject.getString("url");
						
						// resolves the download url of the song.
						try {
							url = HttpUtils.encodeUrl(url);
						} 
						catch (URISyntaxException e) {
							// skip this item, continue with the others.
							e.printStackTrace();
							continue;
						} 
						catch (MalformedURLException e) {
							// skip this item, continue with the others.
							e.printStackTrace();
							continue;
						}
						
						// check if the url points to a soundcloud track, if that is the case
						// we add the consumer-key query string value.
						if(url.toLowerCase().contains("api.soundcloud.com") && 
						   !url.toLowerCase().contains("consumer_key")) {
							url += "?consumer_key=YOUR_SOUNDCLOUD_CONSUMER_KEY";
						}
						
						// titles may contain HTML escape sequences, we decode them 
						// using the android.text.Html class.
						String songTitle = Html.fromHtml(title).toString();
						
						// add to list
						songs.add(new SongInfo(songTitle, artist, url, 0));
					}
				}
				
			} 
			catch (JSONException e) {
				success = false;
			}
			
			return success;
		}
	}
}
