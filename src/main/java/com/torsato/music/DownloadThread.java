/*
 * A looper thread that runs DownloadTask objects one at a time, in posting order, and tracks them
 * in a list guarded by that list's monitor. start() blocks until run() has created the Handler, so
 * callers can post or remove tasks straight away. addTask rejects duplicate URLs and posts the new
 * task at once. enqueue only records a task, which runs only when retry posts it. cancelAll quits
 * the looper and cancels every tracked task.
 */
package com.torsato.music;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.torsato.music.DownloadHandle.DownloadItem;

public class DownloadThread<ExtraType> extends Thread {
    private static final String TAG = DownloadThread.class.getSimpleName();
	
	private List<DownloadTask<ExtraType>> tasks;
	private Handler handler;
	private DownloadListener<ExtraType> listener;
	/**
	 * Released once handler is assigned in run().
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	
	public DownloadThread(DownloadListener<ExtraType> listener) {
		this.tasks = new ArrayList<DownloadTask<ExtraType>>();
		this.listener = listener;
	}
	
	@Override
	public void run() {
		Looper.prepare();

		handler = new Handler();
		started.countDown();
        
        Looper.loop();
	}
	
	/**
	 * Returns once the thread's handler exists, so tasks can be posted right after.
	 */
	@Override
	public synchronized void start() {
		super.start();
		try {
			started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * The quit is posted, so it runs on the looper thread after the current task returns; queued
	 * tasks are cancelled and removed below, so none of them start.
	 */
	public final void cancelAll() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				Looper.myLooper().quit();
			}
		});
		
		synchronized(tasks) {
			for (int i = 0; i < tasks.size(); ++i) {
				tasks.get(i).cancel();
				handler.removeCallbacks(tasks.get(i));
			}
			
			tasks.clear();
		}
	}
	
	/**
	 * Cancelling first aborts a running task's request; removing the callback stops a queued one
	 * from starting.
	 */
	private boolean removeTask(DownloadTask<ExtraType> task) {
		task.cancel();
		
		boolean success = false;
		synchronized(tasks) {
			success = tasks.remove(task);
		}
		
		handler.removeCallbacks(task);
		return success;
	}
	
	/**
	 * Records are matched by identity, not by equals.
	 */
	public final boolean cancel(DownloadItem<ExtraType> item) {

		synchronized(tasks) {
			for (int i = 0; i < tasks.size(); ++i) {
				if (tasks.get(i).getItem().getRecord() == item) {
					return removeTask(tasks.get(i));
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The destination comes from record.getKey(); the task is not posted and is not checked for
	 * duplicates.
	 */
	public final boolean enqueue(String url, DownloadItem<ExtraType> record) {
		boolean result = false;
		DownloadTask<ExtraType> task = new DownloadTask<ExtraType>(url, record.getKey(), record, listener);
		
		synchronized(tasks) {
			result = tasks.add(task);
		}
		
		return result;
	}
	
	/**
	 * Resets the status to 0 and posts the task again; returns false if the item is not tracked or
	 * the post fails.
	 */
	public final boolean retry(DownloadItem<ExtraType> item) {

		synchronized(tasks) {
			for (int i = 0; i < tasks.size(); ++i) {
				if (tasks.get(i).getItem().getRecord() == item) {
					tasks.get(i).getItem().setStatus(0);
					return handler.post(tasks.get(i));
				}
			}
		}
		
		return false;  	
	}
	
	/**
	 * An empty list counts as finished.
	 */
	public final boolean allFinished() {
		boolean finished = true;
		
		synchronized(tasks) {
			// Status 4 is failed and 3 is done.
			for (int i = 0; i < tasks.size(); ++i) {
				if (tasks.get(i).getItem().getStatus() != 4 &&
					tasks.get(i).getItem().getStatus() != 3) {
					finished = false;
					break;
				}
			}
		}
		
		return finished;
	}
	
	/**
	 * Completed and failed tasks are included; only cancelled ones are left out.
	 */
	public final List<DownloadItem<ExtraType>> getPendingItems() {
		List<DownloadItem<ExtraType>> items = new ArrayList<DownloadItem<ExtraType>>();
		
		synchronized(tasks) {
			for(int i = 0; i < this.tasks.size(); ++i) {
				if(!tasks.get(i).isCancelled())
				    items.add(tasks.get(i).getItem().getRecord());
			}
		}
		
		return items;
	}
	
	public static abstract class DownloadListener<ExtraType> {
		public void onError(DownloadItem<ExtraType> item, String url) { }
		public void onDone(DownloadItem<ExtraType> item) { }
	}
	
	public static enum AddResult {
		Succeeded,
		DuplicateSource,
		Error
	}
	
	public final AddResult addTask(String url, String fileName, ExtraType data) {
		
		DownloadTask<ExtraType> task = new DownloadTask<ExtraType>(url, fileName, data, listener);
		synchronized(tasks) {
			for(int i = 0; i < this.tasks.size(); ++i) {
				if(this.tasks.get(i).getItem().getKey().equalsIgnoreCase(url)) {
					return AddResult.DuplicateSource;
				}
			}
			
			tasks.add(task);
		}
		
		return handler.post(task) ? AddResult.Succeeded : AddResult.Error;
	}
	
}
