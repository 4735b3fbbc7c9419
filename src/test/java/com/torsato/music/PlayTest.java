/*
 * Exercises MusicPlayer through MainActivity's results row and player bar, and directly through
 * play, which hands a link to a fresh player. That helper polls until the player is Started or its
 * callback has filled error. Link lookups run on their own thread, so every check first waits on a
 * condition or idles the main looper. Host.lastSource, compared in DataSource form, shows where a
 * link ended up.
 */
package com.torsato.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing through MainActivity, and each link resolver of MusicPlayer.play against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private static final String FILE_201 = "http://files.music.test/audio/201.mp3";
	private static final String XIAMI_201 = "http://www.xiami.com/app/android/song?id=201";
	
	/**
	 * Holds "what,extra" from the last onError, and is reset by hand before a test reuses the play
	 * helper.
	 */
	private String error;
	
	private MusicPlayer play(String url) throws Exception {
		Host.startStandIn();
		MusicPlayer player = new MusicPlayer(new MusicPlayer.Callback() {
			@Override
			public void onError(int what, int extra) {
				error = what + "," + extra;
			}
		});
		assertTrue(player.play(new SongInfo("Midnight Train", "Lena Park", url, 203), RuntimeEnvironment.getApplication()));
		// Polling only for Started would never end when resolution fails, so a filled error field
		// also ends the wait.
		Host.waitFor(() -> player.getState() == MusicPlayer.PlayerState.Started || error != null);
		return player;
	}
	
	private void assertPlays(String url, String source) throws Exception {
		assertEquals(MusicPlayer.PlayerState.Started, play(url).getState());
		assertEquals(DataSource.toDataSource(source), Host.lastSource);
	}
	
	private static MainActivity playFirstRow() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.search(activity, "Kuwo", "train");
		ListView results = activity.findViewById(R.id.lst_results);
		results.performItemClick(results.getChildAt(0), 0, 0);
		Host.idle();
		results.getChildAt(0).findViewById(R.id.btn_play_song).performClick();
		TextView label = activity.findViewById(R.id.lbl_player);
		// The label stays empty until playback shows the duration text, so its length marks the
		// start.
		Host.waitFor(() -> label.length() > 0);
		return activity;
	}
	
	@Test
	public void playFromTheResults() throws Exception {
		MainActivity activity = playFirstRow();
		assertEquals("3:00", ((TextView) activity.findViewById(R.id.lbl_player)).getText().toString());
		// The bar counts milliseconds, so a max of 180000 is the 3:00 shown in the label.
		assertEquals(180000, ((SeekBar) activity.findViewById(R.id.skb_player)).getMax());
		assertEquals(DataSource.toDataSource(FILE_201), Host.lastSource);
	}
	
	@Test
	public void playerBarSeeksAndStops() throws Exception {
		MainActivity activity = playFirstRow();
		SeekBar bar = activity.findViewById(R.id.skb_player);
		// Calls the listener directly with fromUser true, as a drag would, then waits for the bar
		// to report the new position.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		Host.waitFor(() -> bar.getProgress() >= 60000);
		
		activity.findViewById(R.id.btn_stop).performClick();
		// Idling for a second lets the stop's updates to the bar and label run before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, bar.getProgress());
		assertEquals("", ((TextView) activity.findViewById(R.id.lbl_player)).getText().toString());
	}
	
	@Test
	public void sogouLinkPage() throws Exception {
		assertPlays("http://mp3.sogou.com/down.so?id=201", FILE_201);
	}
	
	@Test
	public void kuwoMp3Page() throws Exception {
		assertPlays("http://player.kuwo.cn/webmusic/st/getMuiseByRid?rid=MUSIC_201", FILE_201);
	}
	
	@Test
	public void xiamiSongRecord() throws Exception {
		assertPlays(XIAMI_201, FILE_201);
	}
	
	@Test
	public void baiduProxyList() throws Exception {
		// The middle field of the dotted magic value carries the id 201, after a hash of the id
		// with a salt.
		assertPlays("http://127.0.0.1/v2/nfwb.php?magic=" + HttpUtils.hash("201YOUR_SALT") + ".201.mp3", FILE_201);
	}
	
	@Test
	public void redirectIsFollowed() throws Exception {
		assertPlays("http://www.ex.fm/stream/201", FILE_201);
		// a relative Location stays on the host that gave it
		assertPlays("http://www.mp3poisk.net/download/201.mp3", "http://www.mp3poisk.net/audio/201.mp3");
	}
	
	@Test
	public void downloadedFilePlaysFromItsPath() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "train.mp3");
		new FileOutputStream(file).close();
		// A local path is expected to reach the media player unchanged, with no lookup.
		assertPlays(file.getAbsolutePath(), file.getAbsolutePath());
	}
	
	@Test
	public void unresolvableLinkGivesAnError() throws Exception {
		// Song 999 has no link, so onError reports -1,-1 and the player stays Idle.
		MusicPlayer player = play("http://www.xiami.com/app/android/song?id=999");
		assertEquals("-1,-1", error);
		assertEquals(MusicPlayer.PlayerState.Idle, player.getState());
		
		// the link resolves, but the player cannot take it
		error = null;
		// Robolectric then throws this IOException from setDataSource for the resolved file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILE_201), new IOException("no decoder"));
		assertEquals(MusicPlayer.PlayerState.Idle, play(XIAMI_201).getState());
		assertEquals("-1,-1", error);
		
		MainActivity activity = Host.launch().get();
		// Through the activity, the same failure surfaces as the msg_play_error toast instead of a
		// callback field.
		activity.onPlay(new SongInfo("Gone", "Nobody", "http://mp3.sogou.com/down.so?id=999", 0));
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.msg_play_error), ShadowToast.getTextOfLatestToast());
	}
	
	/** What a lookup finds after a stop, or after a downloaded song has started, is dropped. */
	@Test
	public void stopOrALaterSongDropsTheLookupInFlight() throws Exception {
		Host.startStandIn();
		Context context = RuntimeEnvironment.getApplication();
		MusicPlayer player = new MusicPlayer(new MusicPlayer.Callback());
		player.play(new SongInfo("Midnight Train", "Lena Park", XIAMI_201, 203), context);
		// Stop comes before lookupDone lets the lookup thread finish, so the lookup's answer
		// arrives after the stop.
		player.stop();
		lookupDone(player);
		assertEquals(MusicPlayer.PlayerState.Idle, player.getState());
		
		File file = new File(context.getFilesDir(), "train.mp3");
		new FileOutputStream(file).close();
		player.play(new SongInfo("Midnight Train", "Lena Park", XIAMI_201, 203), context);
		// The local file starts while the earlier lookup is still pending, so that lookup must not
		// replace it as the last source.
		player.play(new SongInfo("Midnight Train", "Lena Park", file.getAbsolutePath(), 203), context);
		lookupDone(player);
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), Host.lastSource);
	}
	
	/** Waits for the thread of the last link lookup, then runs the main looper for a second. */
	private static void lookupDone(MusicPlayer player) throws Exception {
		// Reads the private streamThread field by reflection, so renaming that field breaks this
		// helper with NoSuchFieldException.
		Field thread = MusicPlayer.class.getDeclaredField("streamThread");
		thread.setAccessible(true);
		((Thread) thread.get(player)).join();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
