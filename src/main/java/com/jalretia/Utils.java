/*
 * Two stateless static helpers: Base64 text on one line and a UTC timestamp string.
 */
package com.jalretia;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Base64 without line breaks, so the value can travel in JSON.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The current time in UTC, as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public static String getTimestamp() {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII whatever the device locale, and the literal 'Z' holds because the zone
        // is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
