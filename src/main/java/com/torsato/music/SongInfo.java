package com.torsato.music;

import java.io.Serializable;

/**
 * One song of a search result or of the library. A downloaded song keeps the path of its file as
 * its url.
 */
public final class SongInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String title;
	private final String artist;
	private final String album;
	private final String url;
	private final int duration;
	
	public SongInfo(String title, String artist, String album, String url, int duration) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.url = url;
		this.duration = duration;
	}
	
	public SongInfo(String title, String artist, String url, int duration) {
		this(title, artist, "", url, duration);
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getArtist() {
		return artist;
	}
	
	public final String getUrl() {
		return url;
	}
	
	/**
	 * The length in seconds, 0 when the source does not tell it.
	 */
	public final int getDuration() {
		return duration;
	}
	
	/**
	 * The length as m:ss, e.g. 185 seconds gives 3:05.
	 */
	public final String getDurationText() {
		return String.format("%d:%02d", duration / 60, duration % 60);
	}
	
	/**
	 * A web address names its scheme; a downloaded song's url is a file path.
	 */
	public final boolean isDownloaded() {
		return !url.contains("://");
	}
}
