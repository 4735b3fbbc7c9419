/*
 * Drives downloads end to end under Robolectric. Host.launch binds a fresh MainActivity to a new
 * MusicService and starts the server the downloads come from. Each test acts through the activity
 * or the service, then runs the main looper with Host.waitFor until a row or item settles. Row
 * state is read from the lbl_status text, and item state from the snapshots returned by
 * getPendingItems, in queue order.
 */
package com.torsato.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.torsato.music.DownloadHandle.DownloadItem;

import standin.StandInServer;

/**
 * Downloads through MainActivity and MusicService, and the library they fill.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Served as 50000 bytes, as the size and file length assertions below show.
	 */
	private static final SongInfo TRAIN = new SongInfo("Midnight Train", "Lena Park", "http://files.music.test/audio/201.mp3", 203);
	/** The stand-in holds no file for it. */
	private static final SongInfo GHOST = new SongInfo("Ghost Track", "Anna Lee", "http://files.music.test/audio/204.mp3", 180);
	
	/**
	 * Set by each test that launches; the view helpers read from it.
	 */
	private MainActivity activity;
	
	private ListView downloads() {
		return activity.findViewById(R.id.lst_downloads);
	}
	
	/**
	 * Shows the downloads view until its first row is completed or failed.
	 */
	private View settledRow() {
		// The downloads view must be showing, since the refresher only updates that list while it
		// is selected.
		activity.findViewById(R.id.tgl_downloads).performClick();
		// The pattern matches the texts a settled row can show: Completed!, a message containing
		// try again, or one starting with Error.
		Host.waitFor(() -> downloads().getChildCount() > 0 && status(downloads().getChildAt(0)).matches("Completed!|.*try again.*|Error.*"));
		return downloads().getChildAt(0);
	}
	
	private View download(SongInfo song) throws Exception {
		activity = Host.launch().get();
		// Called directly, without going through the row buttons.
		activity.onDownload(song);
		return settledRow();
	}
	
	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.lbl_status)).getText().toString();
	}
	
	@Test
	public void downloadFromTheResultsJoinsTheLibrary() throws Exception {
		activity = Host.launch().get();
		Host.search(activity, "Kuwo", "train");
		ListView results = activity.findViewById(R.id.lst_results);
		// Only the selected row shows its buttons, so the row is selected first and idle lets the
		// list rebind.
		results.performItemClick(results.getChildAt(0), 0, 0);
		Host.idle();
		results.getChildAt(0).findViewById(R.id.btn_download_song).performClick();
		View row = settledRow();
		
		assertEquals("Completed!", status(row));
		// 50000 bytes in megabytes of 1000000 bytes gives 0.05 MB.
		assertEquals("0.05 MB", ((TextView) row.findViewById(R.id.lbl_song_size)).getText().toString());
		// The completed item stays in the pending list until it is dismissed with btn_ok_dl.
		DownloadItem<SongInfo>.DownloadStatus snapshot = Host.service.getPendingItems().get(0).getSnapshot();
		assertEquals(50000, snapshot.getTransferred());
		assertEquals(50000, snapshot.getTotal());
		List<SongInfo> songs = SongLibrary.getInstance().getSongs();
		assertEquals(1, songs.size());
		assertTrue(songs.get(0).isDownloaded());
		assertEquals(50000, new File(songs.get(0).getUrl()).length());
		
		row.findViewById(R.id.btn_ok_dl).performClick();
		assertEquals(0, downloads().getAdapter().getCount());
		activity.findViewById(R.id.tgl_library).performClick();
		ListView library = activity.findViewById(R.id.lst_library);
		assertEquals(View.VISIBLE, library.getVisibility());
		assertEquals(1, library.getAdapter().getCount());
		// the scan is over and nothing is left to download
		Host.waitFor(() -> shadowOf(Host.service).isStoppedBySelf());
	}
	
	@Test
	public void secondAddOfTheSameAddressIsRefused() throws Exception {
		download(TRAIN);
		// Same url with a different title and artist, which shows that duplicates are found by
		// address.
		activity.onDownload(new SongInfo("Other", "Title", TRAIN.getUrl(), 0));
		assertEquals(activity.getString(R.string.msg_duplicate), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Host.service.getPendingItems().size());
	}
	
	@Test
	public void notFoundFailsWithCode2AndRetries() throws Exception {
		activity = Host.launch().get();
		// The next request gets a 404, so the first attempt fails.
		StandInServer.failNext(404, "gone");
		activity.onDownload(TRAIN);
		View row = settledRow();
		assertEquals("File not found on server, try again later.", status(row));
		// A 404 is recorded as error code 2, together with the message shown above.
		assertEquals(2, Host.service.getPendingItems().get(0).getSnapshot().getErrorCode());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_retry_dl).getVisibility());
		
		row.findViewById(R.id.btn_retry_dl).performClick();
		// The retried request gets a normal response, and the item completes with status 3.
		Host.waitFor(() -> status(downloads().getChildAt(0)).equals("Completed!"));
		assertEquals(3, Host.service.getPendingItems().get(0).getSnapshot().getStatus());
	}
	
	/** A cancel that comes before the request is built still stops the download. */
	@Test
	public void cancelBeforeTheRequestStopsTheDownload() throws Exception {
		// The task is built and run on this thread, with no DownloadThread or service.
		Host.startStandIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "train.mp3");
		boolean[] done = { false };
		DownloadTask<SongInfo> task = new DownloadTask<SongInfo>(TRAIN.getUrl(), file.getAbsolutePath(), TRAIN, new DownloadThread.DownloadListener<SongInfo>() {
			@Override
			public void onDone(DownloadItem<SongInfo> item) {
				done[0] = true;
			}
		});
		// Cancelled before run, so run must return without calling onDone or creating the file.
		task.cancel();
		task.run();
		assertFalse(done[0]);
		assertFalse(file.exists());
	}
	
	@Test
	public void removeDropsAFailedRow() throws Exception {
		// GHOST fails, so its row offers remove.
		View row = download(GHOST);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_remove_dl).getVisibility());
		row.findViewById(R.id.btn_remove_dl).performClick();
		assertEquals(0, downloads().getAdapter().getCount());
		assertTrue(Host.service.getPendingItems().isEmpty());
	}
	
	@Test
	public void deletingALibrarySongRemovesFileAndEntry() throws Exception {
		download(TRAIN);
		activity.findViewById(R.id.tgl_library).performClick();
		ListView library = activity.findViewById(R.id.lst_library);
		File file = new File(SongLibrary.getInstance().getSongs().get(0).getUrl());
		// Selecting the row shows its delete button.
		library.performItemClick(library.getChildAt(0), 0, 0);
		Host.idle();
		library.getChildAt(0).findViewById(R.id.btn_delete_song).performClick();
		
		assertTrue(!file.exists());
		assertEquals(0, library.getAdapter().getCount());
		assertTrue(SongLibrary.getInstance().getSongs().isEmpty());
	}
	
	@Test
	public void librarySaveAndLoadDropAVanishedFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host.startService();
		File kept = new File(context.getFilesDir(), "kept.mp3");
		File vanished = new File(context.getFilesDir(), "vanished.mp3");
		new FileOutputStream(kept).close();
		new FileOutputStream(vanished).close();
		SongLibrary.getInstance().add(new SongInfo("Kept", "A", kept.getAbsolutePath(), 0));
		SongLibrary.getInstance().add(new SongInfo("Vanished", "B", vanished.getAbsolutePath(), 0));
		SongLibrary.getInstance().save(context);
		// Deleted after saving, so load finds the entry but not its file.
		vanished.delete();
		
		// Clearing the private singleton makes getInstance build a new library, so load reads only
		// what save wrote.
		Field instance = SongLibrary.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SongLibrary.getInstance().load(context);
		assertEquals(1, SongLibrary.getInstance().getSongs().size());
		assertEquals("Kept", SongLibrary.getInstance().getSongs().get(0).getTitle());
	}
	
	@Test
	public void pendingDownloadsSurviveARestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = new File(context.getFilesDir(), "train.mp3").getAbsolutePath();
		// Writes a saved pending item, as onDestroy would, so that create restores it.
		ObjectStorage.ObjectWriter<DownloadItem<SongInfo>> writer = new ObjectStorage.ObjectWriter<DownloadItem<SongInfo>>(context, "downloads");
		writer.write(new DownloadItem<SongInfo>(TRAIN, path));
		writer.close();
		
		// the queued download resumes
		Host.startStandIn();
		// The restored item has a status other than 3 or 4, so restorePending retries it and it
		// downloads.
		ServiceController<MusicService> first = Robolectric.buildService(MusicService.class).create();
		Host.waitFor(() -> first.get().getPendingItems().get(0).getSnapshot().getStatus() == 3);
		assertEquals(50000, new File(path).length());
		first.get().download(GHOST);
		Host.waitFor(() -> first.get().getPendingItems().get(1).getSnapshot().getStatus() == 4);
		// destroy writes both items to the downloads file.
		first.destroy();
		
		// both come back as they were, neither downloads again
		new File(path).delete();
		MusicService second = Robolectric.buildService(MusicService.class).create().get();
		List<DownloadItem<SongInfo>> items = second.getPendingItems();
		assertEquals(2, items.size());
		assertEquals(3, items.get(0).getSnapshot().getStatus());
		assertEquals("Ghost Track", items.get(1).getUser().getTitle());
		assertEquals(4, items.get(1).getSnapshot().getStatus());
		// The restored item still holds TRAIN's address, so a new add of TRAIN is refused.
		assertTrue(second.download(TRAIN) == DownloadThread.AddResult.DuplicateSource);
	}
}
