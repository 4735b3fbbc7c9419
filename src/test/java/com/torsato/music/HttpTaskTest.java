/*
 * Checks that HttpTask.decodeBody gunzips a body only when a Content-Encoding header names gzip,
 * and otherwise returns the bytes as UTF-8 text.
 */
package com.torsato.music;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	@Test
	public void decodeBodyGunzipsOnlyWhenTheHeadersSaySo() throws Exception {
		byte[] plain = "{\"title\":\"爱的旋律\"}".getBytes("UTF-8");
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(plain);
		}
		
		// The header name and value differ in case from the usual form, so the match must ignore
		// case.
		Header[] gzipHeaders = { new BasicHeader("Content-Type", "application/json"), new BasicHeader("content-encoding", "GZIP") };
		assertEquals("{\"title\":\"爱的旋律\"}", HttpTask.decodeBody(gzipHeaders, zipped.toByteArray()));
		// Null headers and an identity encoding both leave the bytes as plain UTF-8 text.
		assertEquals("{\"title\":\"爱的旋律\"}", HttpTask.decodeBody(null, plain));
		assertEquals("{\"title\":\"爱的旋律\"}", HttpTask.decodeBody(new Header[] { new BasicHeader("Content-Encoding", "identity") }, plain));
	}
}
