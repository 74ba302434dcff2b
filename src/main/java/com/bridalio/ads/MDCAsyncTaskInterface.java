/*
 * Pure callback contracts, which MDCAsyncTask adapts to the utils AsyncTask ones.
 */
package com.bridalio.ads;

import android.app.Activity;

/**
 * Callbacks of MDCAsyncTask: the work, run on a worker thread, and its result on the UI thread.
 */
public interface MDCAsyncTaskInterface {

	public interface ITask {
		public Object executeTask(Object object);
	}

	public interface setOnCompeteTask {
		/**
		 * flag is the task id, handed on unchanged from AsyncTask.
		 */
		public void onComplete(int flag, Activity activity, Object object);
	}
}
