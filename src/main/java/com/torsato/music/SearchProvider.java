package com.torsato.music;

import java.util.List;

/**
 * A music source that searches by a query and reports through a SearchListener.
 */
public interface SearchProvider {
	/**
	 * Returns false, and reports nothing, when the query is blank.
	 */
	public boolean search(String query);
	
	/**
	 * Called on the UI thread once per outcome; onSearchComplete follows the last onResults.
	 */
	public interface SearchListener {
		public void onResults(List<SongInfo> songs);
		
		public void onNoResults();
		
		public void onError();
		
		public void onHttpError(int statusCode);
		
		public void onSearchComplete();
	}
}
