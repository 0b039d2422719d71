/*
 * Converts between the server's timestamp text (pattern serverTimeFormat) and display strings, and
 * compares timestamps to decide whether a project or the session token needs refreshing. Each
 * method builds its own SimpleDateFormat, so no formatter is shared between calls, and the default
 * locale and time zone apply to both parsing and formatting. The parsing helpers return null when
 * the input does not match the pattern. The two deciding methods return true when parsing fails.
 */
package it.mivonix.immobiliarevr.utils;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final String TAG = DateUtils.class.getSimpleName();

    public static final String serverTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Expects seven fraction digits and a numeric zone offset; mustRefreshSessionToken trims the
     * fraction before parsing with this pattern.
     */
    public static final String expirationDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";

    /**
     * Reparses a server timestamp and prints it as day/month with a two-digit year, dropping the
     * time part.
     */
    public static String parseDayMonthYearFromServerDate(String date) {
        String finalDate = null;

        try
        {
            SimpleDateFormat parser = new SimpleDateFormat(serverTimeFormat);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
            Date parsedDate = parser.parse(date);

            finalDate = formatter.format(parsedDate);
        }
        catch (ParseException e)
        {

        }

        return finalDate;
    }

    public static String getCurrentYearMonthDay() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date date = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return dateFormat.format(date);

    }

    public static String getCurrentDayMonthYear(String data) {

        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date date = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        return dateFormat.format(date);

    }

    public static String getCurrentDateWithServerFormat() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date date = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(serverTimeFormat);
        return dateFormat.format(date);
    }

    public static String getDayInMonth(String date) {
        String finalDate = null;

        try {
            SimpleDateFormat parser = new SimpleDateFormat(serverTimeFormat);
            // Pattern d has no padding, so day five prints as 5, where dd would print 05.
            SimpleDateFormat formatter = new SimpleDateFormat("d");
            Date parsedDate = parser.parse(date);

            finalDate = formatter.format(parsedDate);
        } catch (ParseException e) {

        }

        return finalDate;
    }

    public static String getDayNameInWeek(String date) {
        String finalDate = null;

        try {
            SimpleDateFormat parser = new SimpleDateFormat(serverTimeFormat);
            // EEEE gives the full weekday name in the default locale's language.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
            Date parsedDate = parser.parse(date);

            finalDate = formatter.format(parsedDate);
        } catch (ParseException e) {

        }

        return finalDate;
    }

    /**
     * Returns true when the server time is strictly later than the local one. It also returns true
     * when either string fails to parse, because any exception is caught and the default is kept,
     * so an unreadable timestamp leads to an update rather than a skip.
     */
    public static boolean mustUpdateThisProject(String lastUpdateLocale, String lastUpdateOnServer) {
        SimpleDateFormat myFormat = new SimpleDateFormat(serverTimeFormat);

        Date localDate, serverDate;
        boolean response = true;

        try {
            localDate = myFormat.parse(lastUpdateLocale);
            serverDate = myFormat.parse(lastUpdateOnServer);

            response = serverDate.getTime() > localDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    public static boolean mustRefreshSessionToken(Context context) {
        // Starts as true so a parse failure asks for a refresh.
        boolean mustRefresh = true;
        BaseSharedPreferences prefs = new BaseSharedPreferences(context);

        String expirationDateAsString = prefs.getExpirationDate();

        Log.d(TAG, "expiration date is : " + expirationDateAsString);

        // The 'S' letters are read as one milliseconds number, so the fraction is cut to its first
        // three digits before parsing; a seven-digit fraction is ten-millionths, not milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(expirationDateTimeFormat);

        try
        {
            // The regex keeps the dot and the first three digits and drops the rest, so
            // .1234567+0000 becomes .123+0000; a fraction of three or fewer digits does not match
            // and is left as is.
            Date expirationDate = dateFormat.parse(expirationDateAsString.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            Date currentDate = new Date(System.currentTimeMillis());

            // The check is strictly later, so at the exact expiration millisecond the token still
            // counts as valid.
            if (currentDate.getTime() > expirationDate.getTime()) {
                Log.d(TAG, "must refresh : true");
            } else {
                Log.d(TAG, "must refresh : false");

                mustRefresh = false;
            }
        }
        catch (ParseException e)
        {
            Log.d(TAG, "must refresh : true");
        }

        return mustRefresh;
    }
}
