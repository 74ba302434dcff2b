/*
 * Wraps one utils AsyncTask and translates both of its callbacks into MDCAsyncTaskInterface types,
 * so ad code never sees MainActivity. The listener and the activity are read only when the result
 * arrives, so either may still be replaced after start.
 */
package com.bridalio.ads;

import android.app.Activity;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.activity.MainActivity;
import com.bridalio.utils.AsyncTask;

/**
 * The ads' background task: com.bridalio.utils.AsyncTask, reporting to the activity it was given.
 */
public class MDCAsyncTask {
	private AsyncTask task;
	private Activity activity;
	private MDCAsyncTaskInterface.setOnCompeteTask onComplete;

	public MDCAsyncTask(Activity activity) {
		this.activity = activity;
		task = new AsyncTask(activity);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setRunImmediately(boolean runImmediately) {
		task.setRunImmediately(runImmediately);
	}

	public void setOnCompleteTaskListener(MDCAsyncTaskInterface.setOnCompeteTask l) {
		onComplete = l;
	}

	public void start(Object param, final MDCAsyncTaskInterface.ITask work) {
		// Each start replaces the listener on the wrapped task, so only the latest start's
		// completion reaches onComplete.
		task.setOnCompleteTaskListener(new IAsyncTask.setOnCompeteTask() {
			@Override
			public void onComplete(int id, MainActivity controller, Object result) {
				if (onComplete != null) {
					// Passes the activity held here, not the controller that AsyncTask supplies,
					// so a setActivity call redirects the result; with no listener set, the result
					// is dropped.
					onComplete.onComplete(id, activity, result);
				}
			}
		});
		task.start(param, new IAsyncTask.ITask() {
			@Override
			public Object executeTask(Object param) {
				return work.executeTask(param);
			}
		});
	}
}
