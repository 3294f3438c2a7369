package com.quavaren.encouragingradio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formatter {

    private Formatter() {
        throw new RuntimeException("No Instances Allowed");
    }

    public static Long fromStringToTimestamp(String stringDate) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());

        Long timestamp;

        try {
            timestamp = simpleDateFormat.parse(stringDate).getTime();
        } catch (ParseException parseException) {
            return null;
        }

        return timestamp;

    }

    public static String fromStringToTime(String stringDate) {

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.getDefault());

        SimpleDateFormat simpleDateFormat1 =
                new SimpleDateFormat("h:mm a", Locale.getDefault());

        String stringTime;

        try {
            stringTime = simpleDateFormat1.format(simpleDateFormat.parse(stringDate));
        } catch (ParseException parseException) {
            return null;
        }

        return stringTime;

    }
}
