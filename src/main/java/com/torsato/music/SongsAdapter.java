package com.torsato.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.golden.simpledl.R;

/**
 * Implements the adapter of song rows, for search results and for the library. Only the selected
 * row shows its buttons.
 */
public final class SongsAdapter extends BaseAdapter {
	private final List<SongItem> items = new ArrayList<SongItem>();
	private final LayoutInflater inflater;
	private final Listener listener;
	private String query = "";
	private boolean playerReady = false;
	
	/**
	 * Receives the actions of a row's buttons.
	 */
	public interface Listener {
		public void onPlay(SongInfo song);
		
		public void onDownload(SongInfo song);
		
		public void onRemove(SongInfo song);
		
		public void onPositionSelected(int position);
	}
	
	/**
	 * A song and whether its row is selected.
	 */
	public static final class SongItem {
		private final SongInfo song;
		private boolean selected = false;
		
		public SongItem(SongInfo song) {
			this.song = song;
		}
		
		public final SongInfo getSong() {
			return song;
		}
		
		public final boolean isSelected() {
			return selected;
		}
	}
	
	public SongsAdapter(Context context, Listener listener) {
		inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.listener = listener;
	}
	
	/**
	 * Replaces the rows with the given songs, none selected, for the given query.
	 */
	public final void setSongs(List<SongInfo> songs, String query) {
		items.clear();
		this.query = query;
		addSongs(songs);
	}
	
	public final void addSongs(List<SongInfo> songs) {
		for (int i = 0; i < songs.size(); ++i) {
			items.add(new SongItem(songs.get(i)));
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Selects the row at position and unselects all the others.
	 */
	public final void select(int position) {
		for (int i = 0; i < items.size(); ++i) {
			items.get(i).selected = i == position;
		}
		notifyDataSetChanged();
	}
	
	public final void setPlayerReady(boolean playerReady) {
		this.playerReady = playerReady;
		notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		SongViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.song_item, parent, false);
			holder = new SongViewHolder(convertView, query, listener);
			convertView.setTag(holder);
		} else {
			holder = (SongViewHolder) convertView.getTag();
		}
		
		holder.bind(items.get(position), position, playerReady);
		return convertView;
	}
}
