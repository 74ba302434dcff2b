/*
 * All instances share two static executors, a main-looper Handler and an id counter. Each instance
 * holds its listeners, its dialog settings and a volatile cancelled flag, which is checked when
 * the worker begins and again on the UI thread before delivery. Listeners and the dialog
 * configuration must be set before start. When a dialog is configured, start must run on the UI
 * thread, because it creates and shows the dialog directly. The dialog is dismissed through the
 * Handler on completion, stop or cancel.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bridalio.Interface.IAsyncTask;
import com.bridalio.activity.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an IAsyncTask.ITask on a worker thread and hands its result to the complete listener on
 * the UI thread, with the task's id and controller (the one set, or the MainActivity it was made
 * with). Tasks run one after another unless setRunImmediately(true) lets them start at once. An
 * optional progress dialog (configProcessDialog) shows while it runs; updateProgress moves its
 * bar. stop() drops the task silently; cancel() and cancelling the dialog also tell the cancel
 * listener. A stopped or cancelled task never reaches the complete listener.
 */
public class AsyncTask {

	/**
	 * A single thread for the whole app: tasks queued here run one at a time, in the order they
	 * were submitted.
	 */
	private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Starts a new thread whenever no idle one is free, so tasks here do not wait for each other.
	 */
	private static final ExecutorService parallelExecutor = Executors.newCachedThreadPool();
	/**
	 * Every listener callback after start and every dialog change from another thread go through
	 * this handler.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	private static final AtomicInteger taskCount = new AtomicInteger();

	/**
	 * Ids start at 1 and rise with each instance across the app; the complete listener receives
	 * the id so it can tell tasks apart.
	 */
	private final int id = taskCount.incrementAndGet();
	private Context context;
	/**
	 * Stays null when the context is not a MainActivity and setController is never called; the
	 * complete listener then receives null.
	 */
	private MainActivity controller;
	private boolean runImmediately;
	private IAsyncTask.setOnPreExecute onPreExecute;
	private IAsyncTask.setOnCompeteTask onComplete;
	private IAsyncTask.setOnCancelListener onCancel;

	private boolean showDialog;
	private int dialogStyle;
	private boolean cancelable;
	private boolean cancelButton;
	private String dialogMessage;
	private ProgressDialog progressDialog;

	/**
	 * Volatile because cancel and stop write it on one thread while the worker reads it on
	 * another.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept so that the cancel listener receives the same object that start was given.
	 */
	private Object param;
	/**
	 * Null until start submits the work.
	 */
	private Future<?> future;

	public AsyncTask(Context context) {
		this.context = context;
		if (context instanceof MainActivity) {
			controller = (MainActivity) context;
		}
	}

	public void setController(MainActivity controller) {
		this.controller = controller;
	}

	public void setRunImmediately(boolean runImmediately) {
		this.runImmediately = runImmediately;
	}

	public void setOnPreExcute(IAsyncTask.setOnPreExecute l) {
		onPreExecute = l;
	}

	public void setOnCompleteTaskListener(IAsyncTask.setOnCompeteTask l) {
		onComplete = l;
	}

	public void setOnCancelListener(IAsyncTask.setOnCancelListener l) {
		onCancel = l;
	}

	/**
	 * Shows a progress dialog while the task runs (it needs an Activity context).
	 * @param style 0 spinner, 1 horizontal bar (0-100)
	 * @param cancelable the back key cancels the task
	 * @param cancelButton the dialog has a Cancel button that cancels the task
	 */
	public void configProcessDialog(int style, boolean cancelable, boolean cancelButton, String message) {
		showDialog = true;
		dialogStyle = style;
		this.cancelable = cancelable;
		this.cancelButton = cancelButton;
		dialogMessage = message;
	}

	/**
	 * Runs on the caller's thread until the work is handed to a worker: the pre-execute listener,
	 * then the dialog.
	 */
	public void start(final Object param, final IAsyncTask.ITask task) {
		// Stored before the pre-execute listener runs, so a cancel made during that listener still
		// reports this param.
		this.param = param;
		if (onPreExecute != null) {
			onPreExecute.onPreExucute(param);
		}
		showProcessDialog();
		Runnable work = new Runnable() {
			@Override
			public void run() {
				// A task may wait in the serial queue; if it was cancelled meanwhile, it does no
				// work.
				if (cancelled) return;
				Object result = null;
				try {
					result = task.executeTask(param);
				} catch (RuntimeException e) {
					// the listener gets null, as for a task that found nothing
					e.printStackTrace();
				}
				final Object value = result;
				// Posted even when the task was cancelled meanwhile, so the dialog is always
				// dismissed once the work ends.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProcessDialog();
						// cancelled is read again here, so a cancel that lands after the work ends
						// but before this post runs still stops delivery.
						if (!cancelled && onComplete != null) {
							onComplete.onComplete(id, controller, value);
						}
					}
				});
			}
		};
		// The executor is chosen now, so calling setRunImmediately after start changes nothing.
		future = (runImmediately ? parallelExecutor : serialExecutor).submit(work);
	}

	/**
	 * Moves the horizontal bar of the progress dialog; callable from the worker.
	 */
	public void updateProgress(final int percent) {
		// Posting keeps every touch of the dialog on the UI thread; it does nothing once the
		// dialog is gone or was never shown.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(percent);
				}
			}
		});
	}

	/**
	 * Drops the task: its result is never delivered, and the cancel listener is not told.
	 */
	public void stop() {
		// Unlike cancel, there is no early return: calling stop again only repeats the dismissal.
		cancelled = true;
		if (future != null) {
			// Always interrupts the worker, which makes ConnectionManager.copy end a download
			// between chunks.
			future.cancel(true);
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				dismissProcessDialog();
			}
		});
	}

	/**
	 * Cancels the task, interrupting its worker when mayInterruptIfRunning is set, and tells the
	 * cancel listener on the UI thread.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		// The cancel listener fires at most once, whichever path gets here first: the Cancel
		// button, the back key or the caller. After stop this returns at once, so the listener is
		// never told.
		if (cancelled) return;
		cancelled = true;
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				dismissProcessDialog();
				if (onCancel != null) {
					onCancel.onCancelListener(param);
				}
			}
		});
	}

	private void showProcessDialog() {
		// No dialog is shown when none was configured, when the context is not an Activity, or
		// when that activity is finishing.
		if (!showDialog || !(context instanceof Activity) || ((Activity) context).isFinishing()) return;
		progressDialog = new ProgressDialog(context);
		// Only style 1 gives a bar; any other value gives a spinner.
		progressDialog.setProgressStyle(dialogStyle == 1 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		if (dialogStyle == 1) {
			progressDialog.setIndeterminate(false);
			// The maximum of 100 matches the whole percentages that updateProgress is given.
			progressDialog.setMax(100);
		}
		progressDialog.setMessage(dialogMessage);
		progressDialog.setCancelable(cancelable);
		// Touching outside the dialog never cancels it, even when the back key can.
		progressDialog.setCanceledOnTouchOutside(false);
		// The back key, when cancelable is set, goes through cancel(true), which also interrupts
		// the worker.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
		if (cancelButton) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
		}
		progressDialog.show();
	}

	private void dismissProcessDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// the activity's window is already gone
				}
			}
			// Cleared even when the dialog is not showing, so later progress updates and
			// dismissals skip it.
			progressDialog = null;
		}
	}
}
