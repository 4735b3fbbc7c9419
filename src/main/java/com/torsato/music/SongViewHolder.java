/*
 * Caches the views of one song row once in the constructor, then fills them on each bind() call
 * from a SongsAdapter.SongItem, its position and whether the player is ready. bind() sets the
 * alternating background and shows delete or download depending on whether the song is downloaded.
 * It expands the action buttons only for the selected item and attaches click listeners that
 * forward the song or the position to the SongsAdapter.Listener.
 */
package com.torsato.music;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.golden.simpledl.R;

public final class SongViewHolder {
    
    private final TextView titleView;
    private final TextView artistView;
    private final TextView durationView;
    private final TextView ringtoneView;

    private final LinearLayout buttonsLayout;
    private final Button playButton;
    private final Button downloadButton;
    private final Button deleteButton;
    
    private final SongsAdapter.Listener actionListener;
    private final View itemView;
    private final String query;

    public SongViewHolder(View itemView, String query, SongsAdapter.Listener actionListener) {
        this.titleView = (TextView) itemView.findViewById(R.id.lbl_song_title);
        this.artistView = (TextView) itemView.findViewById(R.id.lbl_song_artist);
        
        this.durationView = (TextView) itemView.findViewById(R.id.lbl_song_duration);
        this.ringtoneView = (TextView) itemView.findViewById(R.id.lbl_send_ringtone);
        
        this.buttonsLayout = (LinearLayout) itemView.findViewById(R.id.lin_buttons);
        this.playButton = (Button) itemView.findViewById(R.id.btn_play_song);
        this.downloadButton = (Button) itemView.findViewById(R.id.btn_download_song);
        this.deleteButton = (Button) itemView.findViewById(R.id.btn_delete_song);
        
        this.query = query;
        this.actionListener = actionListener;
        this.itemView = itemView;
    }

    /**
     * Listeners are created anew on every bind, so a reused row always forwards the song and
     * position it was last bound to, never an earlier one.
     */
    public void bind(final SongsAdapter.SongItem item, final int position, boolean isPlayerReady) {
        final SongInfo song = item.getSong();
        
        // swap item background color every other item
        if ((position & 1) == 1) {
            itemView.setBackgroundResource(R.drawable.sel_odd_item);
        } else {
            itemView.setBackgroundResource(R.drawable.sel_even_item);
        }
        
        deleteButton.setVisibility(
                item.getSong().isDownloaded() ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(
                item.getSong().isDownloaded() ? View.GONE : View.VISIBLE);
        ringtoneView.setVisibility(
                item.getSong().isDownloaded()
                || !isPlayerReady
                ? View.GONE : View.VISIBLE);
        
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        // A duration of 0 is treated as unknown and shown as an empty label.
        durationView.setText(song.getDuration() != 0 ? song.getDurationText() : "");
        
        ringtoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ringtone label reports the row position rather than the song, unlike the
                // three buttons.
                actionListener.onPositionSelected(position);
            }
            
        });
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionListener.onRemove(song);
            }
        });
        
        downloadButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionListener.onDownload(song);
            }
        });
        
        playButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                actionListener.onPlay(song);
            }
        });
        
        // Selection decides the final ringtone visibility, overriding the value set above. Only a
        // selected, not yet downloaded song with the player ready shows it, and unselected rows
        // hide both the label and the buttons.
        if (item.isSelected()) {
            
            final boolean isDownloaded = item.getSong().isDownloaded();
            
            ringtoneView.setVisibility(!isDownloaded && isPlayerReady ? View.VISIBLE : View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            
        } else {
            
            // unselected item
            ringtoneView.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }
    }

}
