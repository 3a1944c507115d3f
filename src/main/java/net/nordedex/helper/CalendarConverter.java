package net.nordedex.helper;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.nordedex.schema.ElementType;

/**
 * Converts stored date values: DateType as "dd-MM-yyyy", MonthYearType as "MM-yyyy".
 */
public class CalendarConverter
{
    private static final String DATE_FORMAT = "dd-MM-yyyy";
    private static final String MONTH_YEAR_FORMAT = "MM-yyyy";

    /**
     * A value that does not parse, such as "", gives the current date.
     */
    public static Calendar from(final String value) {
        return parse(value, DATE_FORMAT);
    }

    public static Calendar fromMonthYear(final String value) {
        return parse(value, MONTH_YEAR_FORMAT);
    }

    /**
     * A date value in the user's date format, a month-year value as MM/yyyy. Other types, and
     * values that do not parse, come back unchanged.
     */
    public static String getLocaleFormattedDate(final String value, final ElementType type, final Context context) {
        if (value == null || type == null) {
            return value;
        }
        try {
            if (type.type == ElementType.Type.DATE) {
                return DateFormat.getDateFormat(context).format(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value));
            }
            if (type.type == ElementType.Type.MONTHYEAR) {
                // Month and year are shown as on a card, e.g. 07/2027.
                return new SimpleDateFormat("MM/yyyy", Locale.US).format(new SimpleDateFormat(MONTH_YEAR_FORMAT, Locale.US).parse(value));
            }
        } catch (ParseException e) {
            return value;
        }
        return value;
    }

    private static Calendar parse(final String value, final String format) {
        final Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(format, Locale.US).parse(value));
        } catch (ParseException e) {
            // Keeps the current date.
        }
        return calendar;
    }
}
