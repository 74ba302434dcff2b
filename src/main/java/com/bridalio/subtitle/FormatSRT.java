/*
 * Reads the stream line by line. Any line holding a time range opens a new caption, a blank line
 * closes it, and other lines add to its text. add moves the gathered text into the finished
 * caption and files it in the TimedTextObject under its start time. toMs turns the matched hour,
 * minute, second and fraction groups into milliseconds.
 */
package com.bridalio.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SubRip (.srt) files: blocks of a number, a "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and the text
 * lines, separated by blank lines.
 */
public class FormatSRT {
	/**
	 * Groups 1–4 are the start and groups 5–8 the end. Hours may have any number of digits, and a
	 * comma or a dot may come before the fraction.
	 */
	static final Pattern TIMES = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

	/**
	 * Parses the stream (UTF-8) and closes it. A block without a valid time line is skipped; two
	 * captions with the same start keep both, the later one a ms after. Returns null when the file
	 * holds no caption.
	 */
	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
		TimedTextObject tto = new TimedTextObject();
		tto.fileName = fileName;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			Caption caption = null;
			StringBuilder text = new StringBuilder();
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				// Only the first line is checked for a byte order mark.
				if (first) {
					// drop a byte order mark
					if (line.startsWith("\uFEFF")) line = line.substring(1);
					first = false;
				}
				// After trimming, lines of only spaces count as blank, so they also end a caption.
				line = line.trim();
				Matcher m = TIMES.matcher(line);
				// find() accepts a time range with other text around it. Because this branch also
				// files any caption still open, a block with no blank line before the next time
				// line is not lost.
				if (m.find()) {
					add(tto, caption, text);
					caption = new Caption();
					caption.start = new Caption.Time(toMs(m, 1));
					caption.end = new Caption.Time(toMs(m, 5));
					text.setLength(0);
				} else if (line.length() == 0) {
					add(tto, caption, text);
					caption = null;
				} else if (caption != null) {
					if (text.length() > 0) text.append('\n');
					text.append(line);
				}
			}
			// Files the last caption when the file has no trailing blank line.
			add(tto, caption, text);
		} finally {
			reader.close();
		}
		return tto.captions.isEmpty() ? null : tto;
	}

	private static void add(TimedTextObject tto, Caption caption, StringBuilder text) {
		if (caption == null) {
			return;
		}
		caption.content = text.toString();
		text.setLength(0);
		int key = caption.start.mseconds;
		// Two captions at 1000 ms end up under keys 1000 and 1001, and a third at 1000 goes under
		// 1002.
		while (tto.captions.containsKey(key)) {
			key++;
		}
		tto.captions.put(key, caption);
	}

	private static int toMs(Matcher m, int group) {
		// group + 3 is the fraction. It is padded on the right: "01:02:03,5" gives "500" and
		// ((1*60+2)*60+3)*1000+500 = 3723500.
		String ms = m.group(group + 3);
		// "5" and "50" are tenths and hundredths as written
		while (ms.length() < 3) ms += "0";
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
				+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(ms);
	}
}
