/*
 * Static helpers that walk a view tree depth first and send raw touch events, so tests can reach
 * widgets that have no ids. find returns the first element of all, so both follow one order: a
 * view before its children, and children by index.
 */
package com.bridalio.host;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridalio.view.settings.SettingsView;

import java.util.ArrayList;

/**
 * Finds what a screen shows, as a person looks for it: the first view of a type in a view's tree,
 * or all of them; and pulls a list as a finger does.
 */
public class Views {
	public static <T> T find(View view, Class<T> type) {
		ArrayList<T> found = all(view, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> ArrayList<T> all(View view, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		// A matching view is not searched further, so a matching ViewGroup's own children are
		// never added. A null view yields an empty list.
		if (type.isInstance(view))
			found.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(all(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/**
	 * The spinners of a broadcast settings dialog's groups, in order.
	 */
	public static ArrayList<Spinner> settingSpinners(Dialog dialog) {
		// Throws NullPointerException if the dialog holds no SettingsView.
		SettingsView settings = find(dialog.getWindow().getDecorView(), SettingsView.class);
		ArrayList<Spinner> spinners = new ArrayList<Spinner>();
		// getView with a null convertView builds new row views on each call, so the spinners
		// returned are fresh ones, not the ones on screen.
		for (int i = 0; i < settings.getAdapter().getCount(); i++)
			spinners.addAll(all(settings.getAdapter().getView(i, null, settings), Spinner.class));
		return spinners;
	}

	/**
	 * The texts a view's tree shows, each followed by "|".
	 */
	public static String texts(View view) {
		// Buttons and other TextView subclasses count as text too; e.g. a layout holding texts A
		// and B gives "A|B|".
		String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += texts(((ViewGroup) view).getChildAt(i));
		return s;
	}

	/**
	 * A finger drawn down a pull-to-refresh list from its top, and lifted.
	 */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp and go straight to onTouchEvent, skipping dispatch
		// and interception; the move goes 1000 pixels down at x 10.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
	}
}
