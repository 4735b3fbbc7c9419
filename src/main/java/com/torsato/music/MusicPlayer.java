/*
 * Wraps one MediaPlayer in a small state machine and forwards its events to a Callback. play()
 * picks a path: four provider URL forms are first turned into a stream link on a worker thread,
 * other undownloaded web URLs are first followed through their redirects, and the rest go straight
 * to startPlayback. Worker results come back through the handler as LoadRunnable or
 * FailureRunnable carrying the startTime token, and only the current token is acted on. An unknown
 * player error restarts the same source at most twice.
 */
package com.torsato.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MusicPlayer {
	private static final String TAG = MusicPlayer.class.getSimpleName();
	
	public static enum PlayerState {
		Idle,
		Preparing,
		Started,
		Seeking,
		Error
	}
	
	/**
	 * Created without a Looper argument, so worker results run on the thread that constructs this
	 * player, which must have a Looper.
	 */
	private Handler handler = new Handler();
	private Thread streamThread;
	private RedirectResolver redirectResolver;
	private MediaPlayer mediaPlayer;
	/**
	 * Token for the latest asynchronous play(); posted results that carry an older value are
	 * dropped. reset() clears it, so a stop or a later play drops them too.
	 */
	private long startTime;
	/**
	 * Idle after construction, reset or completion; Preparing from play() until onPrepared;
	 * Started, with Seeking between seekTo and its completion; Error only briefly inside onError.
	 */
	private PlayerState state;
	private Callback callback;
	private int bufferPercent;
	
	/**
	 * The source and context of the current start, kept so onError can run startPlayback on them
	 * again.
	 */
	private Uri uri;
	private Context context;
	private int retriesLeft;
	
	public MusicPlayer(Callback mCallback) {
		callback = mCallback;
		mediaPlayer = new MediaPlayer();
		state = PlayerState.Idle;
	}
	
	/**
	 * Releases the underlying {@link MediaPlayer}.
	 */
	public final void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	public final PlayerState getState() {
		return state;
	}
	
	public final int getDuration() {
		// Only Started and Seeking ask the player; every other state answers 0.
		if (state == PlayerState.Started || state == PlayerState.Seeking) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}
	
	public final int getBufferPercent() {
		// Preparing is included because play and startPlayback zero the value at each start, so a
		// caller sees 0 until updates arrive.
		if (state == PlayerState.Started || state == PlayerState.Seeking || state == PlayerState.Preparing) {
			return bufferPercent;
		}
		return 0;
	}
	
	public final int getCurrentPosition() {
		if (state == PlayerState.Started || state == PlayerState.Seeking) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	public final void seekTo(int msec) {
		// A seek is taken only from Started; a second seekTo while still Seeking, or one before
		// onPrepared, is ignored.
		if (state == PlayerState.Started) {
			mediaPlayer.seekTo(msec);
			state = PlayerState.Seeking;
		}
	}
	
	/**
	 * Replaces the player rather than resetting it in place, and drops uri and context so a later
	 * error cannot retry, and the token so a lookup still in flight cannot start playback.
	 */
	private void reset() {
		release();
		mediaPlayer = new MediaPlayer();
		state = PlayerState.Idle;
		uri = null;
		context = null;
		startTime = -1;
	}
	
	public final void stop() {
		reset();
	}
	
	/**
	 * Start playback of a song from a {@link Uri}. Additionally it can
	 * retry playback of a song up to 2 times if the MediaPlayer instance
	 * throws an irrecoverable error.
	 * 
	 * @param intUri the {@link Uri} to play, as parsed by {@link Uri#parse(String)}
	 * @param intContext the {@link Context} with which to call {@link MediaPlayer}
	 * @param isRetry If true, decrease the number of retries available by 1, if false set it to 2
	 * @return Success of operation (false - error during setDataSource())
	 */
	private boolean startPlayback (Uri intUri, Context intContext, boolean isRetry) {
		boolean playing = false;
		// A player that is not Idle is released and replaced before the new source is set.
		if(state != PlayerState.Idle) {
			release();
			mediaPlayer = new MediaPlayer();
			state = PlayerState.Idle;
		}
		try {
			mediaPlayer.setDataSource(intContext, intUri);
			playing = true;
		}
		catch (IllegalArgumentException e) {}
		catch (SecurityException e) {}
		catch (IllegalStateException e) {}
		catch (IOException e) {}
		
		if (playing) {
			// Initial configuration
			mediaPlayer.setWakeMode(intContext, PowerManager.PARTIAL_WAKE_LOCK); // Keep the CPU running during playback
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			///Setup the listeners
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			
			// Run async prepare()
			mediaPlayer.prepareAsync();
			
			// Mark as preparing
			bufferPercent = 0;
			// prepareAsync returns at once; state becomes Preparing here, and onPrepared later
			// moves it to Started.
			state = PlayerState.Preparing;
			uri = intUri;
			context = intContext;
			
			// Retry logic
			if(!isRetry) retriesLeft = 2;
			else retriesLeft--;
		} else {
			// A source that cannot be set ends Idle with uri, context and the token cleared, and
			// the caller gets false.
			reset();
		}
		return playing;
	}
	
	/**
	 * Returns true as soon as a lookup thread starts, or the result of startPlayback on the direct
	 * path. A failed lookup or an unusable link arrives later as onError(-1, -1). Each branch
	 * first resets a busy player, which also clears the token, so any earlier lookup's posting is
	 * dropped.
	 */
	public final boolean play(SongInfo song, Context context) {
		boolean result = false;
		final String url = song.getUrl();
		final String urlLower = url.toLowerCase();
		
		// Downloaded songs skip every lookup branch and play their URL directly.
		if (!song.isDownloaded() && SogouSearcher.isSogouUrl(urlLower)) {
			if (state != PlayerState.Idle) reset();
			
			bufferPercent = 0;
			state = PlayerState.Preparing;
			result = true;
			// The start time doubles as the token: the task copies it, and LoadRunnable or
			// FailureRunnable compare it with this field when they run.
			this.startTime = SystemClock.elapsedRealtime();
			streamThread = new Thread(new SogouStreamTask(startTime, url, context));
			streamThread.start();
		} else if (!song.isDownloaded() && KuwoSearch.isKuwoUrl(urlLower)) {
			if (state != PlayerState.Idle) reset();
			
			bufferPercent = 0;
			state = PlayerState.Preparing;
			result = true;
			this.startTime = SystemClock.elapsedRealtime();
			streamThread = new Thread(new KuwoStreamTask(startTime, url, context));
			streamThread.start();
		} else if (!song.isDownloaded() && XiamiSearcher.isXiamiUrl(urlLower)) {
			if (state != PlayerState.Idle) reset();
			
			bufferPercent = 0;
			state = PlayerState.Preparing;
			result = true;
			this.startTime = SystemClock.elapsedRealtime();
			streamThread = new Thread(new XiamiStreamTask(startTime, url, context));
			streamThread.start();
		} else if (!song.isDownloaded() && BaiduSongSearch.isProxyUrl(urlLower)) {
			if (state != PlayerState.Idle) reset();
			
			bufferPercent = 0;
			state = PlayerState.Preparing;
			result = true;
			this.startTime = SystemClock.elapsedRealtime();
			streamThread = new Thread(new BaiduStreamTask(startTime, url, context));
			streamThread.start();
		} else if (!song.isDownloaded() && (urlLower.startsWith("http") || urlLower.startsWith("https")) && !urlLower.contains("vkontakte.ru")) {
			// Resolve redirects before starting playback
			if (state != PlayerState.Idle) reset();
			
			bufferPercent = 0;
			state = PlayerState.Preparing;
			result = true;
			this.startTime = SystemClock.elapsedRealtime();
			// The resolver is itself a Thread, while the provider tasks are wrapped in one.
			redirectResolver = new RedirectResolver(startTime, url, context);
			redirectResolver.start();
		} else {
			// Reached for downloaded songs, non-web URIs and the one excluded host; startPlayback
			// runs on this thread and its result is returned.
			if (state != PlayerState.Idle) reset();
			result = startPlayback(Uri.parse(url), context, false);
		}
		
		return result;
	}
	
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Back to Started, so seekTo is accepted again.
			state = PlayerState.Started;
			callback.onSeekComplete();
		}
	};
	
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// State moves to Started before start(), so the callback that receives the duration
			// sees a playing player.
			state = PlayerState.Started;
			mp.start();
			callback.onPrepared(mp.getDuration());
		}
	};
	
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			switch(what) {
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				break;
			}
			// Every info code is only observed; returning false marks it as not handled.
			return false;
		}
	};
	
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Reset runs before the callback, so onCompletion sees Idle and may call play() again
			// straight away.
			reset();
			callback.onCompletion();
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Only MEDIA_ERROR_UNKNOWN retries. Starting with retriesLeft at 2, the first error
			// restarts with 1 left and the second with 0. The third falls through to reset and
			// onError, so one source gets three attempts.
			state = PlayerState.Error;
			switch(what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				if(retriesLeft > 0) {
					// A retry whose data source cannot be set is reported like any other error.
					if (startPlayback(uri, context, true)) return true; //retry playback
				}
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				break;
			}
			reset();
			callback.onError(what, extra);
			// Returning true tells MediaPlayer the error was handled, so it does not also call the
			// completion listener.
			return true;
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
			callback.onBufferingUpdate(percent);
		}
	};
	
	/**
	 * Like the three tasks below, runs the parent lookup on the thread that play() created, then
	 * posts the link or a failure with the token it was given. The context reference is dropped
	 * once the post is made.
	 */
	private final class BaiduStreamTask extends BaiduSongSearch.UrlResolver {
		private long startTime;
		private Context context;
		
		public BaiduStreamTask(long startTime, String url, Context context) {
			super(url);
			this.startTime = startTime;
			this.context = context;
		}
		
		@Override
		public final void run() {
			super.run();
			if (finished) handler.post(new LoadRunnable(startTime, resolvedUrl, context)); 
			else handler.post(new FailureRunnable(startTime));
			context = null;
		}
	}
	
	private final class XiamiStreamTask extends XiamiSearcher.XiamiLinkFetcher {
		private long startTime;
		private Context context;
		
		public XiamiStreamTask(long startTime, String url, Context context) {
			super(url);
			this.startTime = startTime;
			this.context = context;
		}
		
		@Override
		public final void run() {
			super.run();
			if (done) handler.post(new LoadRunnable(startTime, songUrl, context));
			else handler.post(new FailureRunnable(startTime));
			context = null;
		}
	}
	
	private final class SogouStreamTask extends SogouSearcher.SogouLinkFetcher {
		private long startTime;
		private Context context;
		
		public SogouStreamTask(long startTime, String url, Context context) {
			super(url);
			this.startTime = startTime;
			this.context = context;
		}
		
		@Override
		public final void run() {
			super.run();
			if (success) handler.post(new LoadRunnable(startTime, link, context));
			else handler.post(new FailureRunnable(startTime));
			context = null;
		}
	}
	
	private final class KuwoStreamTask extends KuwoSearch.Mp3UrlFetcher {
		private long startTime;
		private Context context;
		
		public KuwoStreamTask(long startTime, String url, Context context) {
			super(url);
			this.startTime = startTime;
			this.context = context;
		}
		
		@Override
		public final void run() {
			super.run();
			if (found) handler.post(new LoadRunnable(startTime, url, context));
			else handler.post(new FailureRunnable(startTime));
			context = null;
		}
	}
	
	private final class RedirectResolver extends Thread {
		private long startTime;
		private String url;
		private Context context;
		
		public RedirectResolver(long startTime, String url, Context context) {
			this.startTime = startTime;
			this.url = url;
			this.context = context;
		}
		
		@Override
		public final void run() {
			String currentUrl = url;
			boolean isFinal = false;
			try {
				// Each pass makes one request with automatic redirects off, reads Location and
				// follows it. The loop ends at the first answer that has no Location.
				while (!isFinal) {
					URL url = new URL(currentUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(10000);
					connection.setInstanceFollowRedirects(false);
					// getHeaderField makes the request itself; the connect timeout is 10 seconds.
					String target = connection.getHeaderField("Location");
					connection.disconnect();
					
					if (target == null || target.length() == 0) {
						isFinal = true;
					} else {
						// A relative Location is resolved against the address that gave it.
						currentUrl = new URL(url, target).toString();
					}
				}
				handler.post(new LoadRunnable(startTime, currentUrl, context));
			} catch (Exception ex) {
				handler.post(new FailureRunnable(startTime));
			}
			url = null;
			context = null;
		}
	}
	
	private final class LoadRunnable implements Runnable {
		private long startTime;
		private String url;
		private Context context;
		
		public LoadRunnable(long startTime, String url, Context context) {
			this.startTime = startTime;
			this.url = url;
			this.context = context;
		}
		
		@Override
		public final void run() {
			// play() left state at Preparing, so startPlayback swaps in a new player before
			// setting this link.
			if (MusicPlayer.this.startTime != startTime) return;
			// A fresh start, so retriesLeft goes back to 2. A link whose data source cannot be set
			// reaches the callback as onError(-1, -1), as a failed lookup does.
			if (!startPlayback(Uri.parse(this.url), context, false)) callback.onError(-1, -1);
		}
	}
	
	private final class FailureRunnable implements Runnable {
		private long startTime;
		
		public FailureRunnable(long startTime) {
			this.startTime = startTime;
		}
		
		@Override
		public final void run() {
			if (MusicPlayer.this.startTime != startTime) return;
			// Reset comes first, so onError sees Idle and the stored token is cleared.
			reset();
			callback.onError(-1, -1);
		}
	}
	
	/**
	 * Every method is an empty default, so a subclass overrides only the events it uses.
	 */
	public static class Callback {
		public void onPrepared(int duration) {};
		public void onCompletion() {};
		public void onError(int what, int extra) {};
		public void onBufferingUpdate(int percent) {};
		public void onSeekComplete() {};
	}
}
