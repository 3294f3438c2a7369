/*
 * Static helpers that parse dates in the pattern EEE MMM dd HH:mm:ss yyyy under the default
 * locale, returning either epoch milliseconds or a clock time in h:mm a form; unparseable input
 * yields null instead of an exception.
 */
package com.quavaren.encouragingradio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formatter {

    /**
     * Throwing even from the private constructor also blocks reflective instantiation.
     */
    private Formatter() {
        throw new RuntimeException("No Instances Allowed");
    }

    public static Long fromStringToTimestamp(String stringDate) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());

        try {
            return simpleDateFormat.parse(stringDate).getTime();
        } catch (ParseException parseException) {
            return null;
        }
    }

    public static String fromStringToTime(String stringDate) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());

        SimpleDateFormat timeFormat =
                new SimpleDateFormat("h:mm a", Locale.getDefault());

        try {
            return timeFormat.format(simpleDateFormat.parse(stringDate));
        } catch (ParseException parseException) {
            return null;
        }
    }
}
