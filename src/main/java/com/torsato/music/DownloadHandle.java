/*
 * Tracks one download: a handle keyed by URL owns a serializable record keyed by file name, and
 * the record holds a mutable status snapshot. Progress, error and status writes go through the
 * handle and lock the snapshot object. Readers call getSnapshot, which copies the four fields
 * under the same lock, and each getter on the copy checks its status before answering.
 */
package com.torsato.music;

import java.io.Serializable;

/**
 * The handle's key is the url, but a record it creates is keyed by fileName.
 */
public final class DownloadHandle<UserType> {
	private DownloadItem<UserType> record;
	private final String key;
	private final String fileName;
	
	public DownloadHandle(UserType user, String url, String fileName) {
		this.key = url;
		this.fileName = fileName;
		this.record = new DownloadItem<UserType>(user, fileName);
	}
	
	public DownloadHandle(DownloadItem<UserType> record, String url, String fileName) {
		this.key = url;
		this.fileName = fileName;
		this.record = record;
	}
	
	public final DownloadItem<UserType> getRecord() {
		return record;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final String getFileName() {
		return fileName;
	}
	
	/**
	 * Both counters are written under one lock, so a getSnapshot copy never pairs a new
	 * transferred value with an old total.
	 */
	public final void setProgress(int transferred, int total) {
		synchronized (record.snapshot) {
			record.snapshot.transferred = transferred;
			record.snapshot.total = total;
		}
	}
	
	public final void setErrorCode(int errorCode) {
		synchronized (record.snapshot) {
			record.snapshot.errorCode = errorCode;
		}
	}
	
	public final int getStatus() {
		synchronized (record.snapshot) {
			return record.snapshot.status;
		}
	}
	
	public final void setStatus(int status) {
		synchronized (record.snapshot) {
			record.snapshot.status = status;
		}
	}
	
	/**
	 * The record is serializable together with its inner DownloadStatus, so writing a record out
	 * also needs its user to be serializable when it is not null.
	 */
	public static final class DownloadItem<UserType> implements Serializable {
		private final String key;
		private UserType user;
		private DownloadStatus snapshot;
		
		public final class DownloadStatus implements Serializable {
			private int status, errorCode, transferred, total;
			
			public DownloadStatus(int status, int errorCode, int transferred, int total) {
				this.status = status;
				this.total = total;
				this.transferred = transferred;
				this.errorCode = errorCode;
				
			}
			
			public final int getStatus() {
				return status;
			}
			
			/**
			 * Answers only when status is 4 and throws otherwise, so check the status of the same
			 * copy first.
			 */
			public final int getErrorCode() {
				if (status != 4)
					throw new RuntimeException("Download is not in ERROR state!");
				return errorCode;
			}
			
			/**
			 * Transferred and total answer only when status is 2 or 3; a fresh record starts at
			 * status 0, so calling either getter on it throws.
			 */
			public final int getTransferred() {
				if (status != 2 && status != 3)
					throw new RuntimeException("Download is not in TRANSFERRING || COMPLETED state!");
				return transferred;
			}
			
			public final int getTotal() {
				if (status != 2 && status != 3)
					throw new RuntimeException("Download is not in TRANSFERRING || COMPLETED state!");
				return total;
			}
		}
		
		public DownloadItem(UserType user, String fileName) {
			this.user = user;
			this.key = fileName;
			this.snapshot = new DownloadStatus(0, 0, 0, 0);
		}
		
		public final UserType getUser() {
			return user;
		}
		
		public final String getKey() {
			return key;
		}
		
		/**
		 * Returns a new copy built under the snapshot's lock, so the caller can read all four
		 * values without more locking, and later writes do not change the copy.
		 */
		public final DownloadStatus getSnapshot() {
			synchronized (snapshot) {
				return new DownloadStatus(snapshot.status, snapshot.errorCode, snapshot.transferred, snapshot.total);
			}
		}
	}
}
