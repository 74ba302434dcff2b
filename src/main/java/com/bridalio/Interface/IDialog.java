/*
 * Listener types that MainActivity attaches to a Dialog after showing it. The Object argument
 * carries the dialog's value, such as a typed string, a boxed list index or a chosen Channel.
 */
package com.bridalio.Interface;

import com.bridalio.utils.Dialog;

/**
 * Callbacks of the numbered dialogs: a list item chosen (its index boxed), or one of the buttons
 * pressed with the value the dialog hands back.
 */
public interface IDialog {

	public interface setOnClickListener {
		public void onClickListener(Dialog dialog, Object object);
	}

	public interface setOnButtonClickListener {
		public void onClickPositiveBtn(Dialog dialog, Object object);

		public void onClickNegativeBtn(Dialog dialog, Object object);

		public void onClickNeutralBtn(Dialog dialog, Object object);
	}
}
