package com.apache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the ISO 8601 date parser the app was built with: parses times such as
 * 2010-07-07T22:00:00-07:00 or 2010-07-08T05:00:00Z.
 */
public final class ISO8601DateParser {
	private ISO8601DateParser() {
	}

	public static Date parse(String input) throws ParseException {
		// XXX reads both a "Z" and a "+hh:mm" offset.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(input);
	}
}
