/*
 * Builds plain Views coloured from the list items instead of inflating a layout, and uses them for
 * both the closed spinner and its drop-down. Swatch sizes are worked out once in the constructor
 * from the context's density.
 */
package com.bridalio.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A spinner of colours: each item is an Integer colour, shown as a swatch of it. The layout
 * resource is not used (the callers pass -1); the swatches are made in code.
 */
public class SpinnerAdapter extends ArrayAdapter<Object> {

	private final int width;
	private final int height;

	public SpinnerAdapter(Context context, int resource, ArrayList<Object> items) {
		super(context, resource, items);
		// The cast truncates: at density 1.5, 48 dp gives 72 px and 28 dp gives 42 px.
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				context.getResources().getDisplayMetrics());
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return swatch(position, convertView);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return swatch(position, convertView);
	}

	private View swatch(int position, View convertView) {
		View view = convertView;
		if (view == null) {
			view = new View(getContext());
			// AbsListView.LayoutParams, as the views are given to a list parent.
			view.setLayoutParams(new AbsListView.LayoutParams(width, height));
		}
		// Every item must be a non-null Integer: any other object makes the cast throw, and null
		// fails when unboxed.
		view.setBackgroundColor((Integer) getItem(position));
		return view;
	}
}
