/*
 * Stateless static helpers: a forgiving ISO-8601 parser and checks for text entered in forms.
 */
package com.dalbevio.utils;

import android.util.Patterns;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for dates and form fields.
 */
public class Utils {

    /**
     * Parses an ISO-8601 time such as 2011-05-01T10:20:30.000-0700, 2011-05-01T17:20:30Z or
     * 2011-05-01T10:20:30-07:00. Milliseconds are optional.
     */
    public static Date parseISO8601String(String date) throws ParseException {
        String s = date;
        int len = s.length();
        // Z becomes +0000 because the Z pattern letter reads an RFC 822 offset such as -0700, not
        // the letter Z itself.
        if (s.endsWith("Z")) {
            s = s.substring(0, len - 1) + "+0000";
        } else if (len > 6 && s.charAt(len - 3) == ':'
                && (s.charAt(len - 6) == '+' || s.charAt(len - 6) == '-')) {
            // For 2011-05-01T10:20:30-07:00, which has 25 characters, index 22 is ':' and index 19
            // is '-', so the colon is cut and the offset becomes -0700. The len > 6 test keeps
            // both indexes in range.
            s = s.substring(0, len - 3) + s.substring(len - 2);
        }
        // Any dot selects the millisecond pattern; a date without milliseconds contains no dot.
        String pattern = s.indexOf('.') != -1 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
                : "yyyy-MM-dd'T'HH:mm:ssZ";
        // A new formatter on each call, since SimpleDateFormat must not be shared between threads.
        // Locale.US makes parsing independent of the device's locale.
        return new SimpleDateFormat(pattern, Locale.US).parse(s);
    }

    /**
     * True when the field holds more than blanks.
     */
    public static boolean requiredFieldValid(EditText field) {
        // Text made only of spaces or tabs trims to nothing and fails the check.
        return field.getText().toString().trim().length() > 0;
    }

    /**
     * True when the text is an e-mail address.
     */
    public static boolean isValidAddress(String address) {
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    public static boolean isEmpty(String s) {
        // Text holding only blanks, such as a single space, does not count as empty here.
        return s == null || s.length() == 0;
    }
}
