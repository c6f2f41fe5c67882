/*
 * A fixed-size executor for download and upload runnables that keeps its own list of queued and
 * running items, keyed by database id. execute adds an item to the list before queueing it, so
 * duplicate submissions are dropped and callers can look items up by id, task id, account or
 * filter. afterExecute removes the finished item and calls DownloadUploadManager.doCallback once
 * no other item with the same task id remains. The optional ThreadPoolCallback hears of each
 * enqueue, start and finish, and of the list going from empty to non-empty and back. Each runnable
 * given to execute, remove or the hooks is cast to IDownloadUploadRunnable without a check.
 */
package com.melrolia.cloudagent2.service.connection;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool extends ThreadPoolExecutor {

	private static final String TAG = "ThreadPool";
	/**
	 * Core and maximum sizes are equal, so this keep-alive only affects idle threads if
	 * core-thread timeout is enabled on the executor.
	 */
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * Holds queued and running items alike; an item enters in execute and leaves in afterExecute
	 * or remove. Guarded by its own monitor.
	 */
	private ArrayList<IDownloadUploadRunnable> mRunnableList = new ArrayList<IDownloadUploadRunnable>();
	private ThreadPoolCallback mPoolCallback = null;
	private Context mContext;

	/**
	 * Call order per item: beforeTaskRun, then firstTaskRun if the list was empty, both on the
	 * submitting thread; execTask on the worker before run; afterTaskRun, then allTaskFinish if
	 * the list is now empty, on the worker after run.
	 */
	interface ThreadPoolCallback {
		void execTask();

		void beforeTaskRun();

		void afterTaskRun();

		void firstTaskRun();

		void allTaskFinish();
	}


	public ThreadPool(Context context, int poolSize, ThreadPoolCallback callback) {
		// The unbounded queue means the pool never grows past poolSize and submissions are never
		// rejected for lack of capacity.
		super(poolSize, poolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
		mContext = context;
		mPoolCallback = callback;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// A plain Runnable that is not an IDownloadUploadRunnable fails here with
		// ClassCastException.
		IDownloadUploadRunnable dlulRunnable = (IDownloadUploadRunnable) r;
		Log.d(TAG, "beforeExecute: " + dlulRunnable.getItemInfo().localFilePath);
		super.beforeExecute(t, r);

		if (mPoolCallback != null) {
			mPoolCallback.execTask();
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		IDownloadUploadRunnable dlulRunnable = (IDownloadUploadRunnable) r;
		Log.d(TAG, "afterExecute: " + dlulRunnable.getItemInfo().localFilePath);
		super.afterExecute(r, t);

		// Removal, the sibling scan and the empty check run under one lock, so a concurrent
		// execute cannot add an item between them.
		synchronized (mRunnableList) {
			Log.d(TAG, "afterExecute(): item " + dlulRunnable.getItemInfo().databaseId + " removed from list");
			// False when remove() already dropped the item, for example after a cancel of a
			// running item, which suppresses the completion callback below.
			boolean itemExist = mRunnableList.remove(dlulRunnable);

			boolean taskRunning = false;
			for (IDownloadUploadRunnable runnable : mRunnableList) {

				// Entries without a task id never count as siblings, so they cannot hold back
				// another task's callback.
				if (runnable.getTaskId() == null) {
					Log.e(TAG, "afterExecute(): error, item taskId is null, " + runnable.getItemInfo().localFilePath);
					continue;
				}

				// Example: items 5 and 6 share task "A"; when 5 finishes, 6 is still listed, so no
				// callback; when 6 finishes, none remain and doCallback fires once for task "A".
				if (runnable.getTaskId().equals(dlulRunnable.getTaskId())) {
					taskRunning = true;
				}
			}

			if (itemExist && !taskRunning) {
				DownloadUploadManager.doCallback(mContext.getContentResolver(), dlulRunnable.getItemInfo());
			}

			if (mPoolCallback != null) {
				mPoolCallback.afterTaskRun();
				if (mRunnableList.size() == 0) {
					mPoolCallback.allTaskFinish();
				}
			}
		}
	}

	@Override
	public void execute(Runnable command) {
		synchronized (mRunnableList) {
			IDownloadUploadRunnable runnable = (IDownloadUploadRunnable) command;
			// A duplicate database id is never queued; only a non-null callback is copied onto the
			// existing entry, replacing its old one.
			if (isInList(runnable.getItemInfo().databaseId)) {
				Log.d(TAG, "execute(): item " + runnable.getItemInfo().databaseId + " already exist");
				if (runnable.getItemInfo().callback != null) {
					getRunnable(runnable.getItemInfo().databaseId).getItemInfo().callback = runnable.getItemInfo().callback;
				}
				return;
			}

			if (mPoolCallback != null) {
				mPoolCallback.beforeTaskRun();
				if (mRunnableList.size() == 0) {
					mPoolCallback.firstTaskRun();
				}
			}

			Log.d(TAG, "execute(): item " + runnable.getItemInfo().databaseId + " add to list");
			mRunnableList.add(runnable);
		}
		// Called outside the lock but after the add, so the entry is always listed before a worker
		// can reach afterExecute for it.
		super.execute(command);
	}

	/**
	 * Each command goes through the single-item execute, so duplicates are skipped one by one.
	 */
	public void execute(List<IDownloadUploadRunnable> commandList) {
		for (IDownloadUploadRunnable command : commandList) {
			execute(command);
		}
	}

	public boolean isInList(long itemId) {
		boolean isInList = false;
		synchronized (mRunnableList) {
			for (IDownloadUploadRunnable runnable : mRunnableList) {
				if (runnable.getItemInfo().databaseId == itemId) {
					isInList = true;
					break;
				}
			}
		}
		return isInList;
	}

	@Override
	public boolean remove(Runnable task) {
		synchronized (mRunnableList) {
			// The entry leaves the list even when super.remove returns false because the task is
			// already running; remove itself never fires allTaskFinish.
			mRunnableList.remove(task);
			IDownloadUploadRunnable runnable = (IDownloadUploadRunnable) task;
			Log.d(TAG, "remove(): item " + runnable.getItemInfo().databaseId + " removed from list");
		}
		return super.remove(task);
	}

	/**
	 * Matches every list entry with this task id, queued or running alike; a null task id yields
	 * an empty array.
	 */
	public IDownloadUploadRunnable[] getRunningItem(String taskId) {

		ArrayList<IDownloadUploadRunnable> runningList = new ArrayList<IDownloadUploadRunnable>();
		if (taskId != null) {
			synchronized (mRunnableList) {
				for (IDownloadUploadRunnable item : mRunnableList) {
					if (taskId.equals(item.getTaskId())) {
						runningList.add(item);
					}
				}
			}
		}
		return runningList.toArray(new IDownloadUploadRunnable[0]);
	}

	/**
	 * get running item & waiting item in thread pool
	 */
	public IDownloadUploadRunnable[] getRunnableList(String taskId) {

		ArrayList<IDownloadUploadRunnable> taskIdRunnableList = new ArrayList<IDownloadUploadRunnable>();
		if (taskId != null) {
			synchronized (mRunnableList) {
				for (IDownloadUploadRunnable item : mRunnableList) {
					if (taskId.equals(item.getTaskId())) {
						taskIdRunnableList.add(item);
					}
				}
			}
		}
		return taskIdRunnableList.toArray(new IDownloadUploadRunnable[0]);
	}
	
	/**
	 * get (running & waiting)item from thread pool by accountId
	 */
	public IDownloadUploadRunnable[] getAccountRunnableList(long accountId) {
		ArrayList<IDownloadUploadRunnable> accountRunnableList = new ArrayList<IDownloadUploadRunnable>();
		synchronized (mRunnableList) {
			for (IDownloadUploadRunnable item : mRunnableList) {
				if (item.getItemInfo().accountId == accountId) {
					accountRunnableList.add(item);
				}
			}
		}
		return accountRunnableList.toArray(new IDownloadUploadRunnable[0]);
	}

	/**
	 * Returns a copy, so the caller can iterate without holding the lock.
	 */
	public IDownloadUploadRunnable[] getRunnableList() {
		synchronized (mRunnableList) {
			return mRunnableList.toArray(new IDownloadUploadRunnable[0]);
		}
	}

	/**
	 * The filter is called while the list lock is held.
	 */
	public IDownloadUploadRunnable[] getRunnableList(ITaskFilter filter) {
		ArrayList<IDownloadUploadRunnable> taskList = new ArrayList<IDownloadUploadRunnable>();
		synchronized (mRunnableList) {
			for (IDownloadUploadRunnable task : mRunnableList) {
				if (filter.contain(task)) {
					taskList.add(task);
				}
			}
		}
		return taskList.toArray(new IDownloadUploadRunnable[0]);
	}

	/**
	 * Returns the first entry with this database id, or null if none is listed.
	 */
	public IDownloadUploadRunnable getRunnable(long itemId) {
		IDownloadUploadRunnable targetRunnable = null;
		synchronized (mRunnableList) {
			for (IDownloadUploadRunnable item : mRunnableList) {
				if (item.getItemInfo().databaseId == itemId) {
					targetRunnable = item;
					break;
				}
			}
		}
		return targetRunnable;
	}

	/**
	 * Counts queued plus running entries.
	 */
	public int getRunnableCount() {
		return mRunnableList.size();
	}

	public boolean isEmpty() {
		return mRunnableList.isEmpty();
	}
}
