/*
 * Keeps a DownloadThread running for the life of the service and forwards queue, cancel and retry
 * calls to it. On each finished download it adds the file to the library on the main thread and
 * starts a MediaScanner. Pending items are written to a file in onDestroy and queued again in
 * onCreate. The service stops itself only when the thread reports all tasks finished and no scan
 * holds keepAlive; download and retry call startService so the service lives on after MainActivity
 * unbinds.
 */
package com.torsato.music;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.torsato.music.DownloadHandle.DownloadItem;

/**
 * Runs the downloads on its DownloadThread and adds each finished one to the song library. It is
 * bound by MainActivity and started while downloads run.
 */
public class MusicService extends Service {
	/**
	 * Name of the file that savePending writes and restorePending reads.
	 */
	private static final String PENDING_FILE = "downloads";
	
	private final IBinder binder = new LocalBinder();
	/**
	 * Created on the main thread; listener calls from the download thread are posted here.
	 */
	private final Handler handler = new Handler();
	private final SongLibrary library = SongLibrary.getInstance();
	private DownloadThread<SongInfo> downloadThread;
	/**
	 * Read by stopIfFinished; volatile so that a write from another thread is seen.
	 */
	private volatile boolean keepAlive = false;
	
	public final class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}
	
	private final DownloadThread.DownloadListener<SongInfo> downloadListener = new DownloadThread.DownloadListener<SongInfo>() {
		@Override
		public void onDone(final DownloadItem<SongInfo> item) {
			// The library change and the stop check both run on the main thread, in that order, so
			// the finished item is saved before the service may stop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					addToLibrary(item);
					stopIfFinished();
				}
			});
		}
		
		@Override
		public void onError(DownloadItem<SongInfo> item, String url) {
			// A failed download adds nothing, but it may have been the last one running.
			handler.post(stopCheck);
		}
	};
	
	private final Runnable stopCheck = new Runnable() {
		@Override
		public void run() {
			stopIfFinished();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The library is a singleton, so an earlier service instance may already have loaded it.
		if (!library.isLoaded()) {
			library.load(this);
		}
		downloadThread = new DownloadThread<SongInfo>(downloadListener);
		downloadThread.start();
		// Runs after the thread has started, because restored items are queued on it.
		restorePending();
	}
	
	@Override
	public void onDestroy() {
		// Written before cancelAll, which drops every task.
		savePending();
		downloadThread.cancelAll();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after killing it; restorePending brings back
		// saved downloads on the next create.
		return START_NOT_STICKY;
	}
	
	/**
	 * Set by a MediaScanner while it scans a finished download.
	 */
	public final void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
		// Dropping keepAlive may leave nothing to wait for, so the stop check is posted.
		if (!keepAlive) {
			handler.post(stopCheck);
		}
	}
	
	/**
	 * Queues the song's url for download into a file of the app's music folder.
	 */
	public final DownloadThread.AddResult download(SongInfo song) {
		// Characters that are not allowed in file names become underscores; e.g. artist A/B and
		// title Why? give A_B - Why_.mp3.
		String fileName = (song.getArtist() + " - " + song.getTitle()).replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3";
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), fileName);
		
		DownloadThread.AddResult result = downloadThread.addTask(song.getUrl(), file.getAbsolutePath(), song);
		if (result == DownloadThread.AddResult.Succeeded) {
			// Started, not only bound, so downloads go on after the activity unbinds;
			// stopIfFinished ends the service later.
			startService(new Intent(this, MusicService.class));
		}
		return result;
	}
	
	public final List<DownloadItem<SongInfo>> getPendingItems() {
		return downloadThread.getPendingItems();
	}
	
	public final boolean cancel(DownloadItem<SongInfo> item) {
		return downloadThread.cancel(item);
	}
	
	public final boolean retry(DownloadItem<SongInfo> item) {
		startService(new Intent(this, MusicService.class));
		return downloadThread.retry(item);
	}
	
	private void addToLibrary(DownloadItem<SongInfo> item) {
		SongInfo song = item.getUser();
		// getKey is taken as the path of the downloaded file.
		File file = new File(item.getKey());
		
		// The library copy uses the file path as its url, which makes isDownloaded true for it.
		library.add(new SongInfo(song.getTitle(), song.getArtist(), file.getAbsolutePath(), song.getDuration()));
		library.save(this);
		new MediaScanner(this, file);
	}
	
	private void stopIfFinished() {
		if (downloadThread.allFinished() && !keepAlive) {
			stopSelf();
		}
	}
	
	private void savePending() {
		ObjectStorage.ObjectWriter<DownloadItem<SongInfo>> writer = new ObjectStorage.ObjectWriter<DownloadItem<SongInfo>>(this, PENDING_FILE);
		List<DownloadItem<SongInfo>> items = downloadThread.getPendingItems();
		
		for (int i = 0; i < items.size(); ++i) {
			writer.write(items.get(i));
		}
		writer.close();
	}
	
	/**
	 * Queues the downloads saved by the last onDestroy; an unfinished one starts over.
	 */
	private void restorePending() {
		ObjectStorage.ObjectReader<DownloadItem<SongInfo>> reader;
		try {
			reader = new ObjectStorage.ObjectReader<DownloadItem<SongInfo>>(this, PENDING_FILE);
		} catch (IOException e) {
			return;
		}
		
		DownloadItem<SongInfo> item;
		// Reading stops at the first null.
		while ((item = reader.read()) != null) {
			downloadThread.enqueue(item.getUser().getUrl(), item);
			int status = item.getSnapshot().getStatus();
			// Items with status 3 or 4 are queued as they were saved; any other status is retried,
			// which also starts the service.
			if (status != 3 && status != 4) {
				retry(item);
			}
		}
		reader.close();
	}
}
