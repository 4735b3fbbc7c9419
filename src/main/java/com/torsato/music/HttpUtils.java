package com.torsato.music;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the search sources.
 */
public final class HttpUtils {
	/**
	 * The host of the app's own API server, read once from the system property music.api.host.
	 */
	public static final String API_HOST = System.getProperty("music.api.host", "203.0.113.10");
	
	private HttpUtils() {
	}
	
	/**
	 * The browser string the sources send.
	 */
	public static String getUserAgent() {
		return "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0";
	}
	
	/**
	 * Percent-encodes the spaces and non-ASCII characters of an address, as UTF-8 bytes; a valid
	 * address comes back unchanged. Throws when the result is still no valid URL.
	 */
	public static String encodeUrl(String address) throws URISyntaxException, MalformedURLException {
		StringBuilder encoded = new StringBuilder();
		
		for (byte b : address.getBytes(StandardCharsets.UTF_8)) {
			if (b < 0 || b == ' ') {
				encoded.append(String.format("%%%02X", b & 0xff));
			} else {
				encoded.append((char) b);
			}
		}
		
		new URL(encoded.toString()).toURI();
		return encoded.toString();
	}
	
	/**
	 * The lowercase hex MD5 of the string.
	 */
	public static String hash(String string) {
		return VkSearch.md5(string);
	}
}
