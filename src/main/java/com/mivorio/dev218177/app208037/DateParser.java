package com.mivorio.dev218177.app208037;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates the app is given: a feed's RFC 822 pubDate (with or without the day name and
 * seconds), an ISO date, or a bare year from a track's tags, which stands for 1 January of that year.
 */
final class DateParser {
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd", "yyyy"
	};

	private DateParser() {
	}

	/**
	 * Returns null when the text has none of these forms.
	 */
	static Date parse(String text) {
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length())
				return date;
		}
		return null;
	}
}
