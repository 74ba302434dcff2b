/*
 * Immutable holder for an int id and an untyped key and value: all three are set once by the
 * constructor and only read afterwards.
 */
package com.bridalio.data;

/**
 * A row of a button list: an id, a key (the label) and a value (the icon's drawable id).
 */
public class KVItem {
	private int id;
	private Object key;
	private Object value;

	public KVItem(int id, Object key, Object value) {
		this.id = id;
		this.key = key;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
