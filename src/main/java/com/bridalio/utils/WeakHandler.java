/*
 * Handler tied to the main looper whatever thread creates it, holding only a WeakReference to its
 * owner. setOwner replaces the reference, and callers must check getOwner for null.
 */
package com.bridalio.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A UI-thread Handler that holds its owner weakly, so a pending message does not keep it alive;
 * getOwner() is null once the owner is gone.
 */
public class WeakHandler<T> extends Handler {
	private WeakReference<T> owner;

	public WeakHandler(T owner) {
		super(Looper.getMainLooper());
		setOwner(owner);
	}

	public T getOwner() {
		return owner.get();
	}

	public void setOwner(T owner) {
		this.owner = new WeakReference<T>(owner);
	}
}
