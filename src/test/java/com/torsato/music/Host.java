package com.torsato.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.golden.simpledl.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The host's part under Robolectric: the stand-in server, the service that MainActivity binds,
 * a decoder for the shadow MediaPlayer, and running the main looper until something happens.
 */
public final class Host {
	private Host() {
	}
	
	/** The service of the last launch. */
	public static MusicService service;
	/** The data source that the shadow MediaPlayer was last given. */
	public static volatile DataSource lastSource;
	
	/**
	 * Starts the stand-in and gives every data source 3 minutes of audio, prepared in 10 ms.
	 */
	public static void startStandIn() throws Exception {
		StandInServer.start();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			lastSource = source;
			return new ShadowMediaPlayer.MediaInfo(180000, 10);
		});
	}
	
	/**
	 * Starts the stand-in, creates the MusicService with an empty library (the library outlives a
	 * test) and hands its binder to bindService.
	 */
	public static MusicService startService() throws Exception {
		startStandIn();
		Field instance = SongLibrary.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MusicService service = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), service.onBind(new Intent()));
		return service;
	}
	
	/**
	 * Launches MainActivity as a user would, bound to a new MusicService, which is kept in service.
	 */
	public static ActivityController<MainActivity> launch() throws Exception {
		service = startService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}
	
	/**
	 * Types the query, picks the source by its name and taps Search.
	 */
	public static void search(MainActivity activity, String source, String query) {
		Spinner spinner = activity.findViewById(R.id.spn_source);
		String[] names = activity.getResources().getStringArray(R.array.sources);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(source)) {
				spinner.setSelection(i);
			}
		}
		((EditText) activity.findViewById(R.id.txt_query)).setText(query);
		Button search = activity.findViewById(R.id.btn_search);
		search.performClick();
		waitFor(search::isEnabled);
	}
	
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Runs the main looper, its clock moving on 10 ms a turn, until the condition holds, for 20 seconds
	 * at most.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
