/*
 * Groups the four callback types a background task takes. In MainActivity the ITask result, often
 * a domain object or an error String, is what onComplete later tests with instanceof.
 */
package com.bridalio.Interface;

import com.bridalio.activity.MainActivity;

/**
 * Callbacks of com.bridalio.utils.AsyncTask: the work itself, and what runs before it, after it
 * (on the UI thread, with the task's id and controller) and when it is cancelled.
 */
public interface IAsyncTask {

	public interface ITask {
		public Object executeTask(Object param);
	}

	public interface setOnPreExecute {
		public void onPreExucute(Object param);
	}

	public interface setOnCompeteTask {
		public void onComplete(int id, MainActivity controller, Object result);
	}

	public interface setOnCancelListener {
		public void onCancelListener(Object data);
	}
}
