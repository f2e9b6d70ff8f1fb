package com.jalvilin.kissone.tools;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * Parses text with the pattern; null when it does not parse.
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Name of a zero-based month in the context's language.
     */
    public static String getMonthString(Context context, int month) {
        Locale locale = context.getResources().getConfiguration().locale;
        return new DateFormatSymbols(locale).getMonths()[month];
    }
}
