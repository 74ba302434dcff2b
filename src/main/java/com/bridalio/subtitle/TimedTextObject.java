/*
 * Holder that FormatSRT fills through its public fields. Keys are unique, because the parser moves
 * a repeated start time up 1 ms at a time.
 */
package com.bridalio.subtitle;

import java.util.TreeMap;

/**
 * A parsed subtitle file: its captions keyed by start time in ms, in time order.
 */
public class TimedTextObject {
	public String fileName;
	public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
