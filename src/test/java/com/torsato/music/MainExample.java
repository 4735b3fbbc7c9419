/*
 * Prints, rather than asserts, what a user would see after a search: every adapter row and the
 * newest toast, which carries any error. Playing and downloading each click row 0 and idle the
 * looper before pressing that row's button. They then poll with Host.waitFor until the screen
 * shows an outcome or a toast. The PNG is drawn last, from the decor view, so it shows the final
 * state.
 */
package com.torsato.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches MainActivity as a user would, searches -Dsource for -Dquery, then
 * with -Dplay=true plays the first result, with -Ddownload=true downloads it; prints what the
 * screen shows and saves it to target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainExample {
	@Test
	public void run() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.search(activity, System.getProperty("source", "Kuwo"), System.getProperty("query", "love"));
		ListView results = activity.findViewById(R.id.lst_results);
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			SongInfo song = ((SongsAdapter.SongItem) results.getAdapter().getItem(i)).getSong();
			System.out.println((i + 1) + ". " + song.getTitle() + " - " + song.getArtist() + " " + song.getDurationText());
		}
		// The latest toast is null when the search raised none, which prints as "Message: null".
		System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		
		// Boolean.getBoolean is true only when the property is the text true in any case, so
		// playing and downloading are off by default.
		if (results.getAdapter().getCount() > 0 && Boolean.getBoolean("play")) {
			SeekBar bar = activity.findViewById(R.id.skb_player);
			results.performItemClick(results.getChildAt(0), 0, 0);
			Host.idle();
			results.getChildAt(0).findViewById(R.id.btn_play_song).performClick();
			// The bar's max keeps its default of 100 until playback sets it, so the wait ends on
			// either a new max or a toast.
			Host.waitFor(() -> bar.getMax() != 100 || ShadowToast.getTextOfLatestToast() != null);
			System.out.println("Playing, duration " + ((TextView) activity.findViewById(R.id.lbl_player)).getText()
					+ "; message: " + ShadowToast.getTextOfLatestToast());
		}
		if (results.getAdapter().getCount() > 0 && Boolean.getBoolean("download")) {
			results.performItemClick(results.getChildAt(0), 0, 0);
			Host.idle();
			results.getChildAt(0).findViewById(R.id.btn_download_song).performClick();
			((ToggleButton) activity.findViewById(R.id.tgl_downloads)).performClick();
			ListView downloads = activity.findViewById(R.id.lst_downloads);
			// String.matches needs the whole status to match, so only a finished, retry or error
			// status ends the wait.
			Host.waitFor(() -> downloads.getChildCount() > 0 && ((TextView) downloads.getChildAt(0).findViewById(R.id.lbl_status)).getText().toString().matches("Completed!|.*try again.*|Error.*"));
			TextView status = downloads.getChildAt(0).findViewById(R.id.lbl_status);
			TextView size = downloads.getChildAt(0).findViewById(R.id.lbl_song_size);
			System.out.println("Download: " + status.getText() + " " + size.getText());
			System.out.println("Library: " + SongLibrary.getInstance().getSongs().size() + " songs");
		}
		
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
