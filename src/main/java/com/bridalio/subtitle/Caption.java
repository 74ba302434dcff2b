/*
 * Mutable subtitle record with public fields. start and end stay null until the parser sets them,
 * while content starts empty rather than null.
 */
package com.bridalio.subtitle;

/**
 * One subtitle: shown from start until end, with its text (lines separated by "\n").
 */
public class Caption {
	public Time start;
	public Time end;
	public String content = "";

	/**
	 * A point in the subtitle timeline, in ms.
	 */
	public static class Time {
		public int mseconds;

		public Time(int mseconds) {
			this.mseconds = mseconds;
		}
	}
}
