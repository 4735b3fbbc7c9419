/*
 * Drives the app's single screen. A query goes to the source picked in the spinner, and the
 * listener callbacks fill the results adapter and turn Search back on. Row buttons play songs
 * through MusicPlayer or queue downloads on the bound MusicService. One Handler loop, posted in
 * onCreate and removed in onDestroy, updates the seek bar and the downloads list every half
 * second. The library list reads the SongLibrary singleton and is refreshed after the service
 * connects, when the library toggle changes and after a removal.
 */
package com.torsato.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.golden.simpledl.R;

/**
 * The one screen: search a source, the results, downloads and library lists, and the player bar.
 */
public class MainActivity extends Activity implements SearchProvider.SearchListener, SongsAdapter.Listener,
		DownloadListAdapter.DownloadActionListener {
	/**
	 * Milliseconds between refresher runs, so the bar and the downloads list update about twice a
	 * second.
	 */
	private static final int REFRESH_INTERVAL = 500;
	
	/**
	 * Indexed by the spinner's selected position, so each spinner position picks the source at the
	 * same index of this array.
	 */
	private SearchProvider[] sources;
	private SongsAdapter resultsAdapter;
	private SongsAdapter libraryAdapter;
	private DownloadListAdapter downloadAdapter;
	/**
	 * Tells which list is shown; the refresher and onPositionSelected both read its selected
	 * toggle id.
	 */
	private ViewSwitcher switcher;
	private MusicPlayer player;
	/**
	 * Null until the binding connects, and null again after a disconnect; onDownload does nothing
	 * while it is null.
	 */
	private MusicService service;
	private final SongLibrary library = SongLibrary.getInstance();
	/**
	 * Created on the main thread, so the refresher runs there and may touch views.
	 */
	private final Handler handler = new Handler();
	
	private EditText queryText;
	private Spinner sourceSpinner;
	private Button searchButton;
	private SeekBar seekBar;
	private TextView playerLabel;
	
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MusicService.LocalBinder) binder).getService();
			// The service loads the library in its onCreate when it is not loaded yet, so the list
			// is refreshed once the binding is up.
			refreshLibrary();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	
	/**
	 * Moves the player bar and, while the downloads view shows, refreshes the downloads list.
	 */
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			// Progress is only pushed while playing, so a paused bar keeps its position until it
			// is reset.
			if (player.getState() == MusicPlayer.PlayerState.Started) {
				seekBar.setProgress(player.getCurrentPosition());
			}
			// Scales the buffer percentage to the bar's range, which onPrepared sets to the
			// duration in milliseconds; e.g. 40 percent of a 180000 max gives 72000.
			seekBar.setSecondaryProgress(player.getBufferPercent() * seekBar.getMax() / 100);
			// Reading the pending items on each turn is how download progress reaches the list;
			// this is skipped while another view shows or before the service is bound.
			if (service != null && switcher.getSelected() == R.id.tgl_downloads) {
				downloadAdapter.setItems(service.getPendingItems());
			}
			// Reschedules itself; onDestroy removes it, otherwise it would keep running against a
			// released player.
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};
	
	private final MusicPlayer.Callback playerCallback = new MusicPlayer.Callback() {
		@Override
		public void onPrepared(int duration) {
			seekBar.setMax(duration);
			// The duration arrives in milliseconds and SongInfo formats seconds, so a throwaway
			// SongInfo does the formatting; e.g. 203000 gives 203 and then 3:23.
			playerLabel.setText(new SongInfo("", "", "", duration / 1000).getDurationText());
			// Result rows are rebound with playerReady true; resetPlayerBar turns it back to
			// false.
			resultsAdapter.setPlayerReady(true);
		}
		
		@Override
		public void onCompletion() {
			resetPlayerBar();
		}
		
		@Override
		public void onError(int what, int extra) {
			resetPlayerBar();
			Toast.makeText(MainActivity.this, R.string.msg_play_error, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		sources = new SearchProvider[] {
			new BaiduSongSearch(this),
			new SongSearcher(this),
			new SogouSearcher(this),
			new XiamiSearcher(this),
			new KuwoSearch(this),
			new SearchClient(this),
			new VkSearch(this, HttpUtils.getUserAgent())
		};
		player = new MusicPlayer(playerCallback);
		
		queryText = (EditText) findViewById(R.id.txt_query);
		sourceSpinner = (Spinner) findViewById(R.id.spn_source);
		searchButton = (Button) findViewById(R.id.btn_search);
		seekBar = (SeekBar) findViewById(R.id.skb_player);
		playerLabel = (TextView) findViewById(R.id.lbl_player);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.stop();
				// The bar is reset here directly, as well as in the player callbacks.
				resetPlayerBar();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only drags by the user seek; the refresher's setProgress calls also land here
				// with fromUser false and must not seek.
				if (fromUser) {
					player.seekTo(progress);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		
		// One listener serves both song lists and selects through whichever adapter the clicked
		// list holds.
		AdapterView.OnItemClickListener rowClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((SongsAdapter) parent.getAdapter()).select(position);
			}
		};
		resultsAdapter = new SongsAdapter(this, this);
		libraryAdapter = new SongsAdapter(this, this);
		downloadAdapter = new DownloadListAdapter(this, this);
		ListView results = (ListView) findViewById(R.id.lst_results);
		results.setAdapter(resultsAdapter);
		results.setOnItemClickListener(rowClick);
		ListView libraryList = (ListView) findViewById(R.id.lst_library);
		libraryList.setAdapter(libraryAdapter);
		libraryList.setOnItemClickListener(rowClick);
		((ListView) findViewById(R.id.lst_downloads)).setAdapter(downloadAdapter);
		
		// Each toggle id is paired with the list it shows.
		switcher = new ViewSwitcher(this);
		switcher.register(R.id.tgl_results, R.id.lst_results);
		switcher.register(R.id.tgl_downloads, R.id.lst_downloads);
		switcher.register(R.id.tgl_library, R.id.lst_library);
		((CompoundButton) findViewById(R.id.tgl_library)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Fires on both check and uncheck, and reloads the list from the library each
				// time.
				refreshLibrary();
			}
		});
		
		TextView about = (TextView) findViewById(R.id.lbl_about);
		about.setText(Html.fromHtml(getString(R.string.about)));
		about.setMovementMethod(SafeLinkMovementMethod.getInstance());
		
		// BIND_AUTO_CREATE creates the service if needed; service stays null until
		// onServiceConnected.
		bindService(new Intent(this, MusicService.class), connection, Context.BIND_AUTO_CREATE);
		handler.post(refresher);
	}
	
	@Override
	protected void onDestroy() {
		// Removed first, so no refresher run touches the player after it is released.
		handler.removeCallbacks(refresher);
		unbindService(connection);
		player.release();
		super.onDestroy();
	}
	
	private void search() {
		String query = queryText.getText().toString();
		// Rows are cleared and the new query is stored before searching, so results from an
		// earlier search never mix with the new ones.
		resultsAdapter.setSongs(Collections.<SongInfo>emptyList(), query);
		// The button stays disabled until a listener callback reaches endSearch; a false return (a
		// blank query, per SearchProvider) shows a toast instead.
		if (sources[sourceSpinner.getSelectedItemPosition()].search(query)) {
			searchButton.setEnabled(false);
		} else {
			Toast.makeText(this, R.string.msg_empty_query, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void endSearch(String message) {
		// A null message turns Search back on without a toast.
		searchButton.setEnabled(true);
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void resetPlayerBar() {
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		playerLabel.setText(null);
		resultsAdapter.setPlayerReady(false);
	}
	
	private void refreshLibrary() {
		libraryAdapter.setSongs(library.getSongs(), "");
	}
	
	@Override
	public void onResults(List<SongInfo> songs) {
		// Appends rather than replaces, since one search may deliver several onResults calls
		// before onSearchComplete.
		resultsAdapter.addSongs(songs);
	}
	
	@Override
	public void onNoResults() {
		endSearch(getString(R.string.msg_no_results));
	}
	
	@Override
	public void onError() {
		endSearch(getString(R.string.msg_search_error));
	}
	
	@Override
	public void onHttpError(int statusCode) {
		// The status code fills the format argument of the message.
		endSearch(getString(R.string.msg_http_error, statusCode));
	}
	
	@Override
	public void onSearchComplete() {
		// a page with no matching rows arrives as an empty list
		endSearch(resultsAdapter.getCount() == 0 ? getString(R.string.msg_no_results) : null);
	}
	
	@Override
	public void onPlay(SongInfo song) {
		// A false return shows the same message as a later player error.
		if (!player.play(song, this)) {
			Toast.makeText(this, R.string.msg_play_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDownload(SongInfo song) {
		if (service == null) {
			return;
		}
		// Succeeded and any other result need no toast; the new row reaches the list through the
		// refresher.
		switch (service.download(song)) {
		case DuplicateSource:
			Toast.makeText(this, R.string.msg_duplicate, Toast.LENGTH_SHORT).show();
			break;
		case Error:
			Toast.makeText(this, R.string.msg_download_error, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRemove(SongInfo song) {
		// A library song's url is its file path, so this deletes the downloaded file before the
		// entry is dropped and the library is saved.
		new File(song.getUrl()).delete();
		library.remove(song);
		library.save(this);
		refreshLibrary();
	}
	
	@Override
	public void onPositionSelected(int position) {
		(switcher.getSelected() == R.id.tgl_library ? libraryAdapter : resultsAdapter).select(position);
	}
	
	@Override
	public boolean onDownloadClicked(DownloadHandle.DownloadItem<SongInfo> item) {
		// The list is refreshed at once instead of waiting for the next refresher turn.
		boolean removed = service.cancel(item);
		downloadAdapter.setItems(service.getPendingItems());
		return removed;
	}
	
	@Override
	public boolean onRetryClicked(DownloadHandle.DownloadItem<SongInfo> item) {
		return service.retry(item);
	}
}
