package com.bridalio.host;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds what a screen shows, as a person looks for it: the first view of a type in a view's tree.
 */
public class Views {
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
