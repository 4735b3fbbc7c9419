package com.torsato.music;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.golden.simpledl.R;

/**
 * Holds the child views of one download row so a recycled row can be rebound without repeating the
 * findViewById lookups. One holder is kept in each row's tag.
 */
public final class DownloadItemHolder {
	private final TextView titleLabel;
	private final TextView artistLabel;
	private final TextView sizeLabel;
	private final TextView statusLabel;
	private final ProgressBar progressBar;
	private final Button removeButton;
	private final Button okButton;
	private final Button retryButton;
	private final DownloadListAdapter.DownloadActionListener listener;
	private String separator;
	private String sizeFormat;
	private final View rootView;
	
	public DownloadItemHolder(View rootView, String separator, String sizeFormat, DownloadListAdapter.DownloadActionListener listener) {
		titleLabel = (TextView) rootView.findViewById(R.id.lbl_song_title);
		artistLabel = (TextView) rootView.findViewById(R.id.lbl_song_artist);
		sizeLabel = (TextView) rootView.findViewById(R.id.lbl_song_size);
		statusLabel = (TextView) rootView.findViewById(R.id.lbl_status);
		progressBar = (ProgressBar) rootView.findViewById(R.id.prg_download);
		
		removeButton = (Button) rootView.findViewById(R.id.btn_remove_dl);
		okButton = (Button) rootView.findViewById(R.id.btn_ok_dl);
		retryButton = (Button) rootView.findViewById(R.id.btn_retry_dl);
			
		this.listener = listener;
		this.separator = separator;
		this.sizeFormat = sizeFormat;
		this.rootView = rootView;
	}

	/**
	 * Resets every view from scratch because the row may last have shown another item. State codes
	 * are 0 queued, 1 connecting, 2 downloading, 3 completed and 4 failed. A state outside 0..4
	 * leaves the status text and buttons as the previous item left them.
	 */
	public final void bind(final DownloadHandle.DownloadItem<SongInfo> item, int position) {

		// this is the object containing all relevant information about the song.
		final SongInfo song = item.getUser();
		
		// gets the status object for current song (this contains all relevant information 
		// about its download state)
		final DownloadHandle.DownloadItem<SongInfo>.DownloadStatus status = item.getSnapshot();
		
		// checks if song is currently being downloaded, if it is, we display the download 
		// progress.
		boolean isDownloading = status.getStatus() == 2;
		
		// checks if the song is already downloaded, if so, we display completed status.
		boolean isCompleted = status.getStatus() == 3;
		
		// sets the background of current list item, odd and even items each have
		// their own background.
		if((position & 1) == 1) {
			// The low bit decides odd or even. For example, 3 & 1 = 1 picks the odd background and
			// 4 & 1 = 0 picks the even one.
			rootView.setBackgroundResource(R.drawable.sel_odd_item);
		}
		else {
			rootView.setBackgroundResource(R.drawable.sel_even_item);
		}
		
		// sets the on-click listener of the OK button, shown once the download has completed.
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Listeners are replaced on every bind, so a recycled row always acts on the item
				// it shows now, never on the one it held before.
				listener.onDownloadClicked(item);
			}
		});
		
		// sets the on-click listener of the RETRY button, shown when the download 
		// has failed so the file can be downloaded again.
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onRetryClicked(item);
			}
		});
		
		// sets the on-click listener of the REMOVE button, shown while the download 
		// is pending or in progress, and when it has failed.
		removeButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				listener.onDownloadClicked(item);
			}
		});
		
		// sets the song title
		titleLabel.setText(song.getTitle());

		// sets the song artist
		artistLabel.setText(song.getArtist());
		
		// shows or hides the download progress control
		progressBar.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);
		
		// shows or hides the download status text label
		statusLabel.setVisibility(isDownloading ? View.INVISIBLE : View.VISIBLE);
		
		// if the file is still downloading or it has been downloaded completely, 
		// we show the file size in megabytes, else we clear it.
		if(isDownloading || isCompleted) {
			// Bytes are converted to megabytes with float division, so 1572864 bytes gives 1.5.
			// Integer division would cut it to 1.
			sizeLabel.setText(String.format(sizeFormat, (float)status.getTotal() / (1024 * 1024)));
		}
		else {
			// file is neither downloading nor finished, no size is shown.
			sizeLabel.setText(null); 
		}
		
		// shows the status text or the progress that matches the current download state.
		switch(status.getStatus()) {
			case 0: // download is queued, it will start once the downloads ahead of it finish.
				statusLabel.setText("Queued");
				break;
			case 1: // connecting to server, after this, download will start.
				statusLabel.setText("Connecting...");
				break;
			case 2: // download is currently in progress
				// Max and progress are set on every bind because the bar may have held another
				// item's values. Both use the size unit, so the bar fills in proportion.
				progressBar.setMax(status.getTotal());
				progressBar.setProgress(status.getTransferred());
				break;
			case 3: // download has finished successfully
				statusLabel.setText("Completed!");
				break;
			case 4: // download has failed, we display a message matching the error code.
				switch(status.getErrorCode()) {
					case 1: // file I/O error
						statusLabel.setText("File I/O error, check if enough free memory!");
						break;
					case 2: // file not found on server
						statusLabel.setText("File not found on server, try again later.");
						break;
					default: // generic application error
						statusLabel.setText("Error occurred!");
						break;
				}
				break;
		}
		
		// shows or hides the OK, RETRY and REMOVE buttons based on the state:
		// REMOVE while queued, connecting or downloading,
		// OK once completed,
		// RETRY and REMOVE when the download has failed.
		switch(status.getStatus()) {
			case 0:
				okButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				removeButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				okButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				removeButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				okButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				removeButton.setVisibility(View.VISIBLE);
				break;
			case 3:
				okButton.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				removeButton.setVisibility(View.GONE);
				break;
			case 4:
				okButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				removeButton.setVisibility(View.VISIBLE);
				break;
		}
	}
}
