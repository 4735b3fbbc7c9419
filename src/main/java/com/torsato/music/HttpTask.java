package com.torsato.music;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

/**
 * Implements an AsyncTask that performs HTTP requests on a background thread so the 
 * user interface remains responsive.
 */
public final class HttpTask extends AsyncTask<HttpTask.HttpRequest, Void, HttpTask.HttpResult> {
	/**
	 * Each task has its own client. Its connection manager is shut down at the end of
	 * performRequest, so a task serves a single request.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient();
	private HttpRequestBase request;
	private ResultCallback callback = null;
	private ResponseHandler listener = null;
	
	public HttpTask(ResultCallback callback, ResponseHandler listener) {
		this.callback = callback;
		this.listener = listener;
	}
	
	public HttpTask(ResultCallback callback) {
		this.callback = callback;
		this.listener = null;
	}
	
	/**
	 * decodes the given body byte array as a UTF-8 string, gunzipping it first 
	 * when the headers declare a gzip content encoding.
	 * @param headers
	 * @param body
	 * @return the decoded string from response body
	 */
	public static String decodeBody(Header[] headers, byte[] body) throws IOException {
		// The body is gunzipped only when a Content-Encoding value equals "gzip", ignoring case.
		// Null headers mean the body is read as plain UTF-8.
		boolean gzipped = false;
		
		for (int i = 0; headers != null && i < headers.length; i++) {
			if (headers[i].getName().equalsIgnoreCase("Content-Encoding")
					&& headers[i].getValue().equalsIgnoreCase("gzip")) {
				gzipped = true;
				break;
			}
		}

		if (gzipped) {
			GZIPInputStream gzippedStream = new GZIPInputStream(
					new ByteArrayInputStream(body));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
					10 * 1024);
			byte[] buffer = new byte[4 * 1024];

			while (gzippedStream.available() > 0) {
				int bytesRead = gzippedStream.read(buffer);

				if (bytesRead <= 0) {
					break;
				} else {
					outputStream.write(buffer, 0, bytesRead);
				}
			}

			// "UTF8" is Java's alias for the UTF-8 charset.
			return outputStream.toString("UTF8");
		} else {
			return new String(body, "UTF8");
		}
	}
	

	@Override
	protected final HttpResult doInBackground(HttpRequest... params) {
		return performRequest(params);
	}

	@Override
	protected final void onPostExecute(HttpResult result) {
		super.onPostExecute(result);
		
		if(callback != null) {
			// Result codes are 0 for success, 4 for no content, 6 for cancelled, and values just
			// above Integer.MIN_VALUE for failures. onError fires only when an exception was
			// recorded. Code 4 records none, so it reaches the default branch and nothing is
			// notified.
			if ((result.resultCode != 0) && result.hasError) { // 0 is success, something else is failure!
				callback.onError();
			}
			else {
				switch(result.resultCode) {
					case 0: // success
						// performRequest always allocates responseBody, so toByteArray here never
						// sees null.
						callback.onResponse(result.statusCode, result.headers, result.responseBody.toByteArray());
						break;
					default:
						break;
					case 6: // cancelled
						callback.onCancelled();
						break;
				}
				
				// we're done with this!
				callback = null;
				listener = null;
			}
		}
	}

	/**
	 * performs the given request and collects its outcome.
	 * 
	 * @param request
	 *            the request to perform, only the first one is used.
	 * @return an HttpResult holding the response or the failure of the request
	 */
	private HttpResult performRequest(HttpRequest... request) {
		// Only the first request is used. An empty argument array throws.
		HttpResult result = new HttpResult(request[0]);
		
		// handle the verb and return an error if it's invalid
		switch (request[0].getMethod()) {
		case HTTP_DELETE:
			this.request = new HttpDelete(request[0].getUrl());
			break;
		case HTTP_GET:
			this.request = new HttpGet(request[0].getUrl());
			break;
		case HTTP_POST:
			this.request = new HttpPost(request[0].getUrl());
			break;
		case HTTP_PUT:
			this.request = new HttpPut(request[0].getUrl());
			break;
		default:
			// this will be thrown if somehow the enum was changed or something
			// but the switch case wasn't appropriately changed.
			throw new RuntimeException("invalid http verb passed");
		}

		// set the timeouts for the request
		BasicHttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 20000;
		// Both limits are 20 seconds. One covers connecting and the other covers each wait for
		// incoming data, so neither caps the total duration.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		this.request.setParams(httpParameters);
		// Without expect-continue, a body is sent at once instead of after a 100 Continue reply.
		this.request.getParams().setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// apply the headers to the http request
		if (request[0].getHeaders() != null) {

			for (Map.Entry<String, String> obj : request[0].getHeaders()
					.entrySet()) {
				this.request.setHeader(obj.getKey(), obj.getValue());
			}
		}

		// apply the cookies to the http request
		if (request[0].getCookies() != null) {
			// The shared cookie store is cleared first so only the cookies given with this request
			// are sent.
			this.request.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.NETSCAPE);
			client.getCookieStore().clear();
			for (int i = 0; i < request[0].getCookies().size(); i++) {
				client.getCookieStore().addCookie(request[0].getCookies().get(i));
			}
		}

		// if there's data, bind it up
		if (request[0].hasBody()) {
			// Only POST and PUT may carry a body. A GET or DELETE with a body throws.
			this.request.setHeader("Content-type", request[0].getContentType());
			switch (request[0].getMethod()) {
			case HTTP_POST:
				((HttpPost) this.request).setEntity(new ByteArrayEntity(request[0].getBody()));
				break;
			case HTTP_PUT:
				((HttpPut) this.request).setEntity(new ByteArrayEntity(
						request[0].getBody()));
				break;
			default:
				throw new RuntimeException("invalid http verb to add data to");
			}
		}

		// execute the request
		HttpResponse response = null;
		try {
			response = client.execute(this.request);
		} catch (ClientProtocolException e) {
			// protocol level exception
			result.exception = e;
			// Each failure stage gets its own offset from Integer.MIN_VALUE: +1 protocol, +2
			// execute I/O, +3 entity access, +5 body read, +7 illegal state.
			result.resultCode = Integer.MIN_VALUE + 1; // error
		} catch (IOException e) {
			// An I/O failure after an abort counts as a cancellation, code 6, and records no
			// exception.
			if(this.request.isAborted()) {
				result.resultCode = 6; // cancelled
			}
			else {
				result.exception = e;
				result.resultCode = Integer.MIN_VALUE + 2; // error
			}
		} catch(IllegalStateException e) {
			result.exception = e;
			result.resultCode = Integer.MIN_VALUE + 7; // error
		}

		// if there was no network error
		if (result.resultCode == 0) {
			// Response fields are read only when execute succeeded, since response stays null
			// otherwise.
			result.statusCode = response.getStatusLine().getStatusCode();
			result.reasonPhrase = response.getStatusLine().getReasonPhrase();
			result.headers = response.getAllHeaders();
			result.cookies = client.getCookieStore().getCookies();
		}

		// gets the stream of the response's body
		InputStream responseStream = null;
		if (result.resultCode == 0) {
			try {			
				HttpEntity response_body = response.getEntity();
				if (response_body != null) {
					responseStream = response_body.getContent();
				} else {
					result.exception = null;
					result.resultCode = 4; // no content error!
				}
			} 
			catch (IllegalStateException e) {
				result.exception = e;
				result.resultCode = Integer.MIN_VALUE + 3; // error
			} 
			catch (IOException e) {
				if(this.request.isAborted()) {
					result.resultCode = 6; // cancelled
				}
				else {
					result.exception = e;
					result.resultCode = Integer.MIN_VALUE + 3; // error
				}
			}
		}

		// The buffer is allocated whatever the outcome, so later toByteArray calls need no null
		// check.
		result.responseBody = new ByteArrayOutputStream(1024);
		byte[] buff = new byte[1024];
		int numOfRead = 0;

		// if there was no exception getting the response stream, then try to
		// read it in its entirety
		if (result.resultCode == 0) {
			try {
				while ((numOfRead = responseStream.read(buff)) != -1) {
					result.responseBody.write(buff, 0, numOfRead);
				}
			} catch (IOException e) {
				if(this.request.isAborted()) {
					result.resultCode = 6; // cancelled error
				}
				else {
					result.exception = e;
					result.resultCode = Integer.MIN_VALUE + 5; // error
				}
			}
		}
		
		// if the request was aborted, report it as cancelled.
		if(result.resultCode != 6 && this.request.isAborted()) {
			// An abort that raised no exception still turns the result into a cancellation.
			result.resultCode = 6; // cancelled error
		}


		// cleans up the connection
		client.getConnectionManager().shutdown();

		// if we caught any exceptions along the way, we return with hasError set to true
		if (result.exception != null) {
			result.hasError = true;
		}
		
		// if the request succeeds and a response handler is available,
		// notify it with this sweet result.
		if(result.resultCode == 0 && this.listener != null) {
			// The handler runs here on the background thread, before onPostExecute, so parsing
			// stays off the UI thread. It is called for code 0 whatever the HTTP status.
			this.listener.onResponse(result.statusCode, result.headers, result.responseBody.toByteArray());
		}

		// don't forget to return the huge floating pile of result
		return result;
	}

	/**
	 * represents the request to be performed by an HttpTask.
	 */
	public static final class HttpRequest {
		private HttpMethod method;
		private String url;
		private String contentType;
		private Map<String, String> headers = null;
		private List<Cookie> cookies = null;
		private byte[] body = null;
		private boolean hasBody = false;
		
		/**
		 * a simple enumeration to specify the verbs supported by our http engine.
		 */
		public enum HttpMethod {
			HTTP_GET, // specifies a GET http method
			HTTP_POST, // specifies a POST http method
			HTTP_PUT, // specifies a PUT  http method
			HTTP_DELETE // specifies a DELETE http method
		};
		
		public HttpRequest(HttpMethod method, String url, Map<String, String> headers) {
			this(method, url, headers, null, null, null);
		}
		
		public HttpRequest(HttpMethod method, String url, Map<String, String> headers, String contentType, byte[] body) {
			this(method, url, headers, contentType, body, null);
		}
		
		private HttpRequest(HttpMethod method, String url, Map<String, String> headers, String contentType, byte[] body, List<Cookie> cookies) {
			this.method = method;
			this.url = url;
			this.headers = headers;
			this.cookies = cookies;
			
			// A body needs both a content type and bytes. If either is null, the request carries
			// no body and the other value is dropped.
			if(contentType == null || body == null) {
				this.hasBody = false;
			}
			else {
				this.contentType = contentType;
				this.body = body;
				this.hasBody = true;
			}
		}
		
		public final HttpMethod getMethod() {
			return this.method;
		}
		
		public final boolean hasBody() {
			return this.hasBody;
		}
		
		public final Map<String, String> getHeaders() {
			return this.headers;
		}
		
		public final List<Cookie> getCookies() {
			return this.cookies;
		}
		
		public final String getUrl() {
			return this.url;
		}

		public final String getContentType() {
			return this.contentType;
		}

		public final byte[] getBody() {
			return this.body;
		}
	}

	/**
	 * represents the result of a request made by an HttpTask, handed back to the
	 * client after all work is done.
	 */
	public static final class HttpResult {
		public HttpRequest request;
		public boolean hasError;
		public Exception exception;
		public int resultCode = 0;
		public int statusCode;
		public String reasonPhrase;
		public Header[] headers;
		public List<Cookie> cookies;
		public ByteArrayOutputStream responseBody;
		
		public HttpResult(HttpRequest request) {
			this.request = request;
			hasError = false;
			exception = null;
		}
	}
	
	/**
	 * receives the complete response body on the background thread, before the
	 * ResultCallback gets notified.
	 */
	public static class ResponseHandler {
		/**
		 * This default does nothing. Overrides run on the background thread and must not touch
		 * views.
		 */
		public void onResponse(int status, Header[] headers, byte[] body) {
		}
	}
	
	/**
	 * receives the outcome of the HTTP task on the UI thread, from onPostExecute()
	 * of the AsyncTask: the response, a cancellation or an error.
	 */
	public static abstract class ResultCallback {
		/**
		 * These defaults do nothing, so a subclass overrides only the outcomes it cares about. All
		 * of them run on the UI thread.
		 */
		public void onResponse(int status, Header[] headers, byte[] body) {
		}
		
		public void onCancelled() {
		}
		
		public void onError() {
			
		}
	}
}
