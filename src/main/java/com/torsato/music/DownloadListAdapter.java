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
 * Implements the adapter that is used with the list view of current downloads.
 */
public final class DownloadListAdapter extends BaseAdapter {
	/**
	 * The adapter keeps its own list. setItems copies entries into it, so later changes to the
	 * caller's list are not seen until setItems is called again.
	 */
	private List<DownloadHandle.DownloadItem<SongInfo>> items = new ArrayList<DownloadHandle.DownloadItem<SongInfo>>();
	private LayoutInflater inflater;
	private final DownloadActionListener listener;
	
	private final String separator;
	private final String sizeFormat;
	
	public interface DownloadActionListener {
		public boolean onDownloadClicked(DownloadHandle.DownloadItem<SongInfo> item);
		
		public boolean onRetryClicked(DownloadHandle.DownloadItem<SongInfo> item);
	}
	
	public DownloadListAdapter(Context context, DownloadListAdapter.DownloadActionListener listener) {
		inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.listener = listener;
		
		separator = context.getString(R.string.song_separator);
		sizeFormat = context.getString(R.string.fmt_filesize);
	}
	
	/**
	 * The list is cleared before copying so it mirrors the argument exactly. A null argument
	 * throws in addAll after the clear, which leaves the list empty.
	 */
	public final void setItems(List<DownloadHandle.DownloadItem<SongInfo>> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * gets the number of download items in the list, each one holding a song
	 * and the state of its download.
	 */
	@Override
	public final int getCount() {
		return items.size();
	}

	/**
	 * gets the object associated with the item at a certain position
	 */
	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * returns the id of an item at the specified position, 
	 * this is going to be the same value.
	 */
	@Override
	public final long getItemId(int position) {
		// The id is the position, so an id does not stay with an item across setItems calls.
		return position;
	}

	/**
	 * Creates the layout to be used for current item at the specified position
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		DownloadItemHolder holder = null;
		
		// A row is inflated only when no recycled view is offered. Every view created here gets a
		// holder in its tag, which the else branch relies on.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.download_item, parent, false);
			holder = new DownloadItemHolder(convertView, separator, sizeFormat, listener);		
			convertView.setTag(holder);
		}
		else {
			holder = (DownloadItemHolder)convertView.getTag();
		}
		
		DownloadHandle.DownloadItem<SongInfo> item = items.get(position);
		holder.bind(item, position);
		
		return convertView;
	}

}
