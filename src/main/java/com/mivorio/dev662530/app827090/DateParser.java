package com.mivorio.dev662530.app827090;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds (RFC 822, as RSS 2.0 writes them).
 */
public class DateParser {

    /**
     * "Wed, 02 Oct 2002 13:00:00 GMT" or "+0000"; the day name may be left out. Null when the text
     * is no such date.
     */
    public static Date parse(String a_date) {
        String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(a_date.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
