/*
 * Counts days between two instants, builds a SimpleDateFormat from the system date-format setting
 * with optional time, and truncates a Calendar to midnight. The format is adjusted for some
 * manufacturers, for weekday removal and for Chinese year, month and day markers, and the system
 * time format can be appended. formatDate is the short path through getDateFormat, without
 * seconds.
 */
package app.date;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

public final class DateUtils {
    public static long daysBetween(Date start, Date end) {
        // Whole days are truncated toward zero, plus one: 10 h apart gives 1, 48 h apart gives 3,
        // and an end one day before the start gives 0.
        long span = end.getTime() - start.getTime();
        // count the first day too
        return (span / (24 * 60 * 60 * 1000)) + 1;
    }

    public static String formatDate(FragmentActivity context, Locale locale, Date date, boolean includeTime) {
        SimpleDateFormat format = getDateFormat(context, locale, date, includeTime, false);
        return format.format(date);
    }

    public static SimpleDateFormat getDateFormat(Context context, Locale locale, Date date, boolean showTime, boolean showSeconds) {
        SimpleDateFormat format = null;
        // This is the user's system date pattern. When it is unset or invalid, the locale's
        // default short date format is used and its pattern is read back.
        String pattern = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

        if (TextUtils.isEmpty(pattern)) {
            format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
            pattern = format.toLocalizedPattern();
        } else {
            try {
                format = new SimpleDateFormat(pattern, locale);
            }
            // Thrown if pattern not valid
            catch (IllegalArgumentException e) {
                // Fallback to using short settings
                format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
                pattern = format.toLocalizedPattern();
            }
        }

        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.US);

        if (manufacturer.contains("samsung") || manufacturer.contains("sony"))
            format.applyLocalizedPattern(pattern.replace("-", "/"));

        // Weekday fields joined by a comma are removed, whether the comma comes before or after
        // them.
        if (pattern.contains(", EE"))
            format.applyLocalizedPattern(pattern.replace(", EE", ""));

        if (pattern.contains("EE, "))
            format.applyLocalizedPattern(pattern.replace("EE, ", ""));

        // For Chinese with a text month, the full-style format is printed three times to find
        // where the year, month and day fields end, and the single character after each field
        // becomes a suffix in the pattern. All three prints give the same text, so each position
        // indexes into the last buffer.
        if (pattern.contains("MMM") && (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))) {
            SimpleDateFormat fullFormat = (SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, locale);
            StringBuffer buffer = new StringBuffer();
            //will contain the field position of year/month/day in formatted date string
            FieldPosition yearPosition = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            FieldPosition monthPosition = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            FieldPosition dayPosition = new FieldPosition(java.text.DateFormat.DATE_FIELD);
            //print formatted date
            fullFormat.format(date, buffer, yearPosition);
            buffer.delete(0, buffer.length());
            fullFormat.format(date, buffer, monthPosition);
            buffer.delete(0, buffer.length());
            fullFormat.format(date, buffer, dayPosition);

            String yearFix = buffer.substring(yearPosition.getEndIndex(), yearPosition.getEndIndex() + 1);
            String monthFix = buffer.substring(monthPosition.getEndIndex(), monthPosition.getEndIndex() + 1);
            String dayFix = buffer.substring(dayPosition.getEndIndex(), dayPosition.getEndIndex() + 1);

            // yyyy gains the year suffix, MMM or longer becomes M plus the month suffix, and every
            // run of d keeps its letters through $0 and gains the day suffix. The suffixes are
            // quoted so that a $ or backslash in them is taken literally.
            format.applyLocalizedPattern(format.toLocalizedPattern().replace("yyyy", "yyyy"+yearFix).replaceAll("M{3,}", Matcher.quoteReplacement("M"+monthFix)).replaceAll("d+", "$0" + Matcher.quoteReplacement(dayFix)));
        }

        if (showTime) {
            SimpleDateFormat timeFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context);

            // For example, HH:mm becomes HH:mm:ss.
            if (showSeconds)
                timeFormat.applyLocalizedPattern(timeFormat.toLocalizedPattern().replace("mm", "mm:ss"));

            format.applyLocalizedPattern(format.toLocalizedPattern() + " " + timeFormat.toLocalizedPattern());
        }

        return format;
    }

    /**
     * Uses HOUR_OF_DAY, so the result is midnight of the calendar's current day in its own time
     * zone.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
