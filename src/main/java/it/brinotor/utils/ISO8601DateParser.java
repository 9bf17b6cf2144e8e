package it.brinotor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes ISO 8601 date-times as GPX uses them: "2012-01-31T10:20:30Z", with optional
 * fractional seconds and a "Z", "+hh:mm" or "+hhmm" zone (none means UTC), or a date alone.
 * toString writes UTC with a trailing "Z".
 */
public final class ISO8601DateParser {

	private ISO8601DateParser() {
	}

	public static Date parse(String input) throws ParseException {
		if (input == null) {
			throw new ParseException("null date", 0);
		}
		String s = input.trim();
		if (s.length() == 10) {
			return format("yyyy-MM-dd").parse(s);
		}
		String zone = "+0000";
		if (s.endsWith("Z") || s.endsWith("z")) {
			s = s.substring(0, s.length() - 1);
		} else {
			int t = s.indexOf('T');
			int sign = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
			if (t > 0 && sign > t) {
				zone = s.substring(sign).replace(":", "");
				s = s.substring(0, sign);
			}
		}
		String millis = "000";
		int dot = s.indexOf('.');
		if (dot > 0) {
			String frac = s.substring(dot + 1);
			if (!frac.matches("\\d+")) {
				throw new ParseException("Bad fraction in " + input, dot);
			}
			millis = (frac + "00").substring(0, 3);
			s = s.substring(0, dot);
		}
		if (!zone.matches("[+-]\\d{4}")) {
			throw new ParseException("Bad zone in " + input, 0);
		}
		SimpleDateFormat f = format("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		f.setLenient(false);
		return f.parse(s + "." + millis + zone);
	}

	public static String toString(Date date) {
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
