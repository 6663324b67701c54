/*
 * Parses a date-time by walking one index through the text. parseInt reads each fixed-width digit
 * field, isChar skips the optional separators, and the suffix chooses the TimeZone. A non-lenient
 * GregorianCalendar then builds the Date, so an impossible field fails instead of rolling over.
 * Any bad digit or read past the end becomes a ParseException, and only success moves pos's index.
 */
package com.dordavio.quicksimplegallery.classes;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Reads ISO 8601 dates as metadata stores them: "yyyy-MM-dd" or "yyyyMMdd", optionally followed
 * by 'T' or a space and "HH:mm[:ss[.fraction]]" (colons optional), optionally followed by 'Z' or
 * an offset "+HH[:mm]". A date without an offset is taken as local time, as EXIF dates are.
 */
public class ISO8601Utils {

    /**
     * Parses from pos's index and moves it past the date. Throws ParseException, with pos's error
     * index set, when the text is no such date.
     */
    public static Date parse(String date, ParsePosition pos) throws ParseException {
        // Each field is read with offset += n as its end argument, so one field's end becomes the
        // next field's start.
        int offset = pos.getIndex();
        try {
            // A field cut short by the end of the text throws StringIndexOutOfBoundsException from
            // charAt, which the catch below handles.
            int year = parseInt(date, offset, offset += 4);
            if (isChar(date, offset, '-'))
                offset++;
            int month = parseInt(date, offset, offset += 2);
            if (isChar(date, offset, '-'))
                offset++;
            int day = parseInt(date, offset, offset += 2);

            int hour = 0, minutes = 0, seconds = 0, milliseconds = 0;
            if (isChar(date, offset, 'T') || isChar(date, offset, ' ')) {
                offset++;
                hour = parseInt(date, offset, offset += 2);
                if (isChar(date, offset, ':'))
                    offset++;
                minutes = parseInt(date, offset, offset += 2);
                if (isChar(date, offset, ':'))
                    offset++;
                // Seconds are read only when a digit follows, so "T12:30Z" leaves seconds at 0 and
                // still finds the 'Z'.
                if (offset < date.length() && Character.isDigit(date.charAt(offset))) {
                    seconds = parseInt(date, offset, offset += 2);
                    if (isChar(date, offset, '.') || isChar(date, offset, ',')) {
                        offset++;
                        // Only milliseconds are kept: ".5" is 500 ms and ".123456" is 123 ms.
                        int scale = 100;
                        // After three digits scale is 0, so any further digits add nothing but are
                        // still consumed.
                        while (offset < date.length() && Character.isDigit(date.charAt(offset))) {
                            milliseconds += (date.charAt(offset++) - '0') * scale;
                            scale /= 10;
                        }
                    }
                }
            }

            TimeZone timeZone = TimeZone.getDefault();
            if (isChar(date, offset, 'Z')) {
                offset++;
                timeZone = TimeZone.getTimeZone("UTC");
            } else if (isChar(date, offset, '+') || isChar(date, offset, '-')) {
                // The date's own '-' separators were consumed above, so a '-' here starts a
                // negative offset.
                int sign = date.charAt(offset++) == '-' ? -1 : 1;
                int offsetHours = parseInt(date, offset, offset += 2);
                if (isChar(date, offset, ':'))
                    offset++;
                int offsetMinutes = 0;
                if (offset < date.length() && Character.isDigit(date.charAt(offset)))
                    offsetMinutes = parseInt(date, offset, offset += 2);
                // The sign covers hours and minutes together: "-08:30" gives -(8 * 60 + 30) *
                // 60000 = -30600000 ms.
                timeZone = new SimpleTimeZone(sign * (offsetHours * 60 + offsetMinutes) * 60000, "");
            }

            Calendar calendar = new GregorianCalendar(timeZone);
            calendar.setLenient(false);
            // Drops the current time the constructor filled in, so only the parsed fields make up
            // the Date.
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minutes, seconds);
            calendar.set(Calendar.MILLISECOND, milliseconds);
            Date result = calendar.getTime(); // a field out of range throws here
            pos.setIndex(offset);
            return result;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // offset can be past the end after a short field, so the error index is clamped to the
            // text length. NumberFormatException is an IllegalArgumentException, so it lands here
            // too.
            pos.setErrorIndex(Math.min(offset, date.length()));
            throw new ParseException("Not an ISO 8601 date: \"" + date + "\"", pos.getErrorIndex());
        }
    }

    private static boolean isChar(String text, int offset, char c) {
        return offset < text.length() && text.charAt(offset) == c;
    }

    /**
     * The decimal number in text[begin, end); throws if a character there is no digit.
     */
    private static int parseInt(String text, int begin, int end) {
        int result = 0;
        for (int i = begin; i < end; i++) {
            int digit = Character.digit(text.charAt(i), 10);
            if (digit < 0)
                throw new NumberFormatException(text.substring(begin, end));
            result = result * 10 + digit;
        }
        return result;
    }
}
