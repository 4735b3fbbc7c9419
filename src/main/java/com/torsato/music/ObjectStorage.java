/*
 * Stores serializable objects in app-private files through Java object streams. A writer truncates
 * the file and writes the stream header up front. A reader that finds the file missing, empty or
 * cut off before the header first writes a header-only file with a throwaway writer, so it starts
 * with nothing to read. read() gives null both at the end of the file and on a failed or
 * unknown-class read.
 */
package com.torsato.music;

import android.content.Context;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public abstract class ObjectStorage {
	public static final class ObjectWriter<T> {
		private ObjectOutputStream writer;
		private FileOutputStream stream;
		
		public ObjectWriter(Context context, String fileName) {
			try {
				// MODE_PRIVATE replaces any existing content, so every writer starts the file
				// over.
				stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// Constructing the object stream writes its header, which is where the IOException
				// below comes from.
				writer = new ObjectOutputStream(stream);
			} catch (FileNotFoundException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {
				// The header could not be written; the opened file is closed first.
				try {
					stream.close();
				} catch (IOException e) {
				}
				throw new RuntimeException(ex);
			}
		}
		
		public final boolean write(T object) {
			try {
				writer.writeObject(object);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		
		public final void close() {
			try {
				writer.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static final class ObjectReader<T> {
		private ObjectInputStream reader;
		private FileInputStream stream;
		
		public ObjectReader(Context context, String fileName) throws StreamCorruptedException, IOException {
			try {
				stream = context.openFileInput(fileName);
				// Reading the header here raises the exceptions handled below; other IOExceptions
				// go to the caller.
				reader = new ObjectInputStream(stream);
			} catch (StreamCorruptedException e) {
				// A corrupt header reaches the caller, after the opened file is closed.
				stream.close();
				throw e;
			} catch (FileNotFoundException e) {
				// Force file creation
				new ObjectWriter<T>(context, fileName).close();
				// The writer above has just left a header-only file, so this second attempt opens
				// with no objects to read.
				stream = context.openFileInput(fileName);
				reader = new ObjectInputStream(stream);
			} catch (EOFException e) { // Empty or truncated file - no stream header
				stream.close();
				// The bad file is removed before a fresh header-only one is written.
				context.deleteFile(fileName);
				// Force file creation
				new ObjectWriter<T>(context, fileName).close();
				stream = context.openFileInput(fileName);
				reader = new ObjectInputStream(stream);
			}
		}
		
		@SuppressWarnings("unchecked")
		public final T read() {
			try {
				// EOFException is an IOException, so reading past the last object also gives null.
				return (T) reader.readObject();
			} catch (ClassNotFoundException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		
		public final void close() {
			try {
				reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
