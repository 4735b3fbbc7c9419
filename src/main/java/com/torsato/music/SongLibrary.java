/*
 * Keeps one process-wide list of SongInfo entries whose URLs are local file paths, stored through
 * ObjectStorage under the name "library". load appends stored entries whose files exist, save
 * writes the whole list, and getSongs prunes entries whose files are gone.
 */
package com.torsato.music;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public final class SongLibrary {
	
	private static SongLibrary instance = null;
	
	/**
	 * Synchronized so threads racing through getInstance create only one object; getInstance
	 * checks first to skip the lock once it exists.
	 */
	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new SongLibrary();
		}
	}
	
	public static SongLibrary getInstance() {
		
		if (instance == null) {
			createInstance();
		}
		return instance;
	}
	
	private List<SongInfo> songs;
	private boolean loaded;
	
	private SongLibrary() {
		songs = new ArrayList<SongInfo>();
		loaded = false;
	}
	
	public final void save(Context context) {
		ObjectStorage.ObjectWriter<SongInfo> writer = new ObjectStorage.ObjectWriter<SongInfo>(context, "library");
		
		for (int i=0;i<songs.size();i++) {
			writer.write(songs.get(i));
		}
		
		writer.close();
	}

	/**
	 * Appends instead of replacing, so a second load duplicates entries; if the store cannot be
	 * opened, loaded stays false.
	 */
	public final void load(Context context) {
		ObjectStorage.ObjectReader<SongInfo> reader;
		
		try {
			reader = new ObjectStorage.ObjectReader<SongInfo>(context, "library");
		} catch (StreamCorruptedException e) {
			return;
		} catch (IOException e) {
			return;
		}
		
		SongInfo song;
		while ((song = reader.read()) != null) {
			File songFile = new File(song.getUrl());
			
			if (songFile.exists() == true) {
				songs.add(song);
			}
		}
		
		reader.close();
		loaded = true;
	}
	
	public final boolean isLoaded() {
		return loaded;
	}
	
	public final List<SongInfo> getSongs() {
		
		// Iterating backwards keeps removals from shifting entries still to be checked; the caller
		// gets the library's own list.
		for (int i = songs.size()-1; i>=0; i--) {
			File songFile = new File(songs.get(i).getUrl());
			
			if (songFile.exists() == false) {
				songs.remove(i);
			}
		}
		
		return songs;
	}
	
	public final boolean add(SongInfo song) {
		return songs.add(song);
	}
	
	public final boolean remove(SongInfo song) {
		return songs.remove(song);
	}
	
}
