/*
 * Asks the system media scanner to index one file. The constructor raises the service's keep-alive
 * and connects, the connected callback scans the file, and the completion callback disconnects and
 * lowers keep-alive again.
 */
package com.torsato.music;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = MediaScanner.class.getSimpleName();
	private MediaScannerConnection scannerConnection;
	private File file;
	private MusicService service;
	
	public MediaScanner(MusicService service, File file) {
		this.file = file;
		this.service = service;
		this.scannerConnection = new MediaScannerConnection(service, this);
		this.service.setKeepAlive(true);
		this.scannerConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type leaves the type to the scanner.
		scannerConnection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scannerConnection.disconnect();
		service.setKeepAlive(false);
		service = null;
	}
}
