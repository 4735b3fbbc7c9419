/*
 * Downloads one URL to a file on the calling thread, updating a DownloadHandle's status and
 * progress and reporting to a DownloadListener. run() first swaps some links for a resolved one
 * using the matching searcher's fetcher, then sends an HTTP GET, checks the status, reads
 * Content-Length, streams the body to the destination file and calls onDone or onError. cancel()
 * may come from another thread; it shares the object's lock with isCancelled and with the step in
 * run() that creates the request. Status 1 marks the start, 2 the transfer, 3 done and 4 failed.
 */
package com.torsato.music;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.torsato.music.DownloadHandle.DownloadItem;
import com.torsato.music.DownloadThread.DownloadListener;

public final class DownloadTask<T> implements Runnable {

	/**
	 * Records a cancel that comes before the request exists; once the request exists, its aborted
	 * flag is what isCancelled reports.
	 */
	private boolean cancelled = false;
	private HttpGet request = null;
	private final DownloadHandle<T> item;	
	private DefaultHttpClient client;
	
	private final DownloadListener<T> listener;
	
	private final Map<String, String> headers;
	
	public DownloadTask(String url, String destination, T data, DownloadListener<T> listener) {
		this.item = new DownloadHandle<T>(data, url, destination);
		this.listener = listener;
		
		this.headers = buildHeaders();
	}
	
	public DownloadTask(String url, String destination, DownloadItem<T> record, DownloadListener<T> listener) {
		this.item = new DownloadHandle<T>(record, url, destination);
		this.listener = listener;
		
		this.headers = buildHeaders();
	}

	private static Map<String, String> buildHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "en-us,en;q=0.5");
		headers.put("Cache-Control", "no-transform");
		
		return headers;
	}
	
	public final DownloadHandle<T> getItem() {
		return this.item;
	}

	/**
	 * Aborting a request that is in flight makes execute or the body read fail, which run() treats
	 * as an error but does not report, because isCancelled is then true.
	 */
	public synchronized final void cancel() {
		if(request != null)
			request.abort();
		
		cancelled = true;
	}
	
	public synchronized final boolean isCancelled() {
		return request != null ? request.isAborted() : cancelled;
	}
	
	@Override 
	public final void run() {
		boolean isError = false;
		String url = item.getKey();
		            
		// Set before link resolution, which can itself take several network round trips.
		item.setStatus(1);
		
		// Some sources need their real file link resolved first.
		if (SogouSearcher.isSogouUrl(url)) {
			SogouSearcher.SogouLinkFetcher fetcher = new SogouSearcher.SogouLinkFetcher(url);
			fetcher.run();
			// Each failed resolution marks status 4 but lets run() continue, so the guards below
			// skip the request while cleanup and the listener call still happen.
			if (!fetcher.success) {
				item.setStatus(4);
				isError = true;
			} else {
				url = fetcher.link;
			}
		} else if (XiamiSearcher.isXiamiUrl(url)) {
		    XiamiSearcher.XiamiLinkFetcher fetcher = new XiamiSearcher.XiamiLinkFetcher(url);
		    fetcher.run();
			if (!fetcher.done) {
				item.setStatus(4);
				isError = true;
			} else {
				url = fetcher.songUrl;
			}
		} else if(BaiduSongSearch.isProxyUrl(url)) {
			BaiduSongSearch.UrlResolver resolver = new BaiduSongSearch.UrlResolver(url);
			resolver.run();
			if (!resolver.finished) {
				item.setStatus(4);
				isError = true;
			} else {
				url = resolver.resolvedUrl;
			}
		} else if(KuwoSearch.isKuwoUrl(url)) {
            KuwoSearch.Mp3UrlFetcher fetcher = new KuwoSearch.Mp3UrlFetcher(url);
            fetcher.run();
            if (!fetcher.found) {
                item.setStatus(4);
                isError = true;
            } else {
                url = fetcher.url;
            }		    
		}
			
		// Created even on error, so the shutdown at the end always has a client to close.
		client = new DefaultHttpClient();
				
		// Built under cancel's lock: a cancel that came first aborts it before it is sent.
		synchronized(this) {
			request = new HttpGet(url);
			if (cancelled) {
				request.abort();
			}
		}
		
		// 30-second connect timeout and 20-second socket read timeout.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);// Time out is 30 seconds.
		HttpConnectionParams.setSoTimeout(params, 20000);
		request.setParams(params);
		
		for(Map.Entry<String, String> header : headers.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		
        // Netscape cookie policy plus an emptied store means no cookie is carried into the
        // request.
        request.getParams().setParameter(ClientPNames.COOKIE_POLICY,
        		CookiePolicy.NETSCAPE);
        
        client.getCookieStore().clear();
		
		HttpResponse response = null;
		if (!isError) {
		    try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				item.setStatus(4);
				isError = true;
			} catch (IOException e) {
				item.setStatus(4);
				isError = true;
			}
		}
		
		if(!isError) {
			if(response.getStatusLine() != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				// Codes 200 through 226 pass. A 404 also sets error code 2 before failing, while a
				// 500 only fails.
				if(statusCode < HttpStatus.SC_OK || statusCode > 226) {
					if(statusCode == HttpStatus.SC_NOT_FOUND) {
						item.setErrorCode(2);
					}
						
					item.setStatus(4);
					isError = true;
				}
			} else {
				item.setStatus(4);
				isError = true;
			}
		}
    
		// Stays -1 when the header is missing or does not parse, including values too large for an
		// int; the first Content-Length header found is used.
		int totalSize = -1;
		if(!isError) {
            Header[] headers = response.getAllHeaders() ;
            for(int i=0; i < headers.length; ++i) {
                if(headers[i].getName().equalsIgnoreCase("Content-Length")) {
                    try {
                        totalSize = Integer.valueOf(headers[i].getValue());
                        break;
                    } catch(NumberFormatException nfe) {
                        break;
                    }
                }
            }
		}
		
		InputStream content = null;
		
		
		if(!isError) {
			// Progress is reset to 0 and status 2 is set before any body bytes arrive.
			item.setProgress(0, totalSize);
	        item.setStatus(2);
	        
			HttpEntity entity = response.getEntity();
	        
	        if(entity == null) {
	        	item.setStatus(4);
				isError = true;
	        } else {
	        	try {
					content = entity.getContent();
				} catch (IllegalStateException e) {
					item.setStatus(4);
					isError = true;
				} catch (IOException e) {
					item.setStatus(4);
					isError = true;
				}
	        }
		}
		
		int totalBytes = 0;
		
		if(!isError) {
		    // Each chunk is written from the start of the 16 KB buffer, and progress is updated
		    // after each one; a 40000-byte body reports 16384, 32768 and then 40000.
		    byte[] dest = new byte[16384];
		    
			// The file is closed on every path, a failed read or write included.
			try (OutputStream os = new FileOutputStream(item.getFileName())) {
		
				int bufSize = 0;
				int offset = 0;
				while((bufSize = content.read(dest)) != -1) {
				    totalBytes += bufSize;
				    os.write(dest, offset, bufSize);
				    item.setProgress(totalBytes, totalSize);
				}
		
				content.close();
			} catch (FileNotFoundException e) {
				// Prob. error opening destination file
				item.setErrorCode(1);
				item.setStatus(4);
				isError = true;
			} catch (IOException e) {
				// Read and write failures get the same error code 1 as a destination that cannot
				// be opened.
				item.setErrorCode(1);
				item.setStatus(4);
				isError = true;
			}
		}
		
		//Kill the connection
		client.getConnectionManager().shutdown();
		client = null;	
		
		// Errors after a cancel are silent; url is the resolved link whenever resolution
		// succeeded.
		if(isError) {
			if (!isCancelled()) {
			    listener.onError(item.getRecord(), url);
			}
		} else {
		    item.setStatus(3);
		    listener.onDone(item.getRecord());
		}
	}
}
