/*
 * Shared helpers for the date, time and timestamp types. validatePattern splits a temporal string
 * into digit groups, writing a boundary header and the digits into one char array that parseInt,
 * isLeapYear and DAYS_IN_MONTH then check. writeDate and writeTime turn Calendar fields into
 * digits, while readTime and readTimestamp rebuild java.sql values from digit values.
 * roundFraction and warnFractionDigits add session warnings when fractional precision is dropped.
 * The getters and setters without a calendar create a fresh one and delegate to the matching
 * WithCalendar methods.
 */
package com.selnerio.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A base class for date, time and timestamp; shared code and constants.
 */
class DateTypeBase extends DecimalType {

    /**
     * Days in each month, indexed from 1; leap days are checked separately.
     */
    protected static final byte DAYS_IN_MONTH[] = { 0, 31, 28, 31, 30, 31, 30,
            31, 31, 30, 31, 30, 31 };

    /**
     * Initializes type.
     */
    DateTypeBase(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index)
            throws java.sql.SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }

    /**
     * Accumulates the decimal value of character digits in [start, end), subtracting '0' from
     * each; an empty range yields 0, and once the value passes 214748363 before another digit it
     * returns Integer.MAX_VALUE rather than overflowing.
     */
    protected int parseInt(char strval[], int start, int end) {
        int value;
        for (value = 0; start < end; start++) {
            if (value > 214748363)
                return Integer.MAX_VALUE;
            value = value * 10 + (strval[start] - '0');
        }
        return value;
    }

    protected void warnFractionDigits(Session session, char strval[],
            int start, int end, Object object) {
        // Only digits past the column's scale matter: with scale 3, a fraction 1234 tests the
        // trailing 4 and warns, while 1230 is silent; no warning is raised without a session.
        if (end - start > scale) {
            if (parseInt(strval, start + scale, end) != 0
                    && session != null) {
                session.addWarning(ErrorFactory.toWarning(ErrorFactory.exceptionWithArgs(-22116, ErrorFactory.typeName(typeCode), object.toString(),
                                Integer.toString(scale), scale != 1 ? "s" : "")));
            }
        }
    }

    /**
     * Validates a temporal string given a pattern and returns an error message
     * or null if OK.
     * 
     * @return error
     */
    protected static String validatePattern(char values[], char pattern[],
            char strval[], int start, int end) {
        // values doubles as output: slots 0-9 hold field boundaries and digits are copied from
        // index 10 on, so values[0] is 10 and each later slot is the end offset of one digit
        // group.
        int pix = 0;
        int slots = 10;
        int val = 10;
        int patval = -1;
        int lastpv = -1;
        int patpos = 0;

        // Surrounding spaces are skipped; the error offsets reported below are positions in
        // strval.
        while (start < end && strval[start] == ' ') {
            start++;
        }
        while (start < end && strval[end - 1] == ' ') {
            end--;
        }

        int pos = start;

        values[pix++] = (char) val;
        // Each pass reads one digit group, records where it ended, then expects the pattern
        // character fetched for this pass; patval becomes 0 once the pattern is used up, which
        // ends the loop after the last group. For "YYYY-MM-DD" with two dashes the slots become
        // 10, 14, 16, 18.
        while (pos < end && patval != 0 && pix < slots && val < values.length) {
            lastpv = patval;
            patval = pattern.length > patpos ? pattern[patpos++] : 0;

            // One or more digits
            if (!(pos < end && strval[pos] >= '0' && strval[pos] <= '9'))
                return "Expected digit at offset " + pos;

            while (pos < end && strval[pos] >= '0' && strval[pos] <= '9'
                    && val < values.length) {
                values[val++] = strval[pos++];
            }
            values[pix++] = (char) val;

            // Mismatched pattern
            if (pos < end) {
                // A character other than the expected separator stops parsing here and is reported
                // below as unexpected.
                if (strval[pos] == patval)
                    pos++;
                else
                    break;
            }
        }

        // Handle trailing fraction digits
        if (patval == '.') {
            lastpv = patval;
            patval = 0;
            values[pix++] = (char) val;
        }

        if (val > values.length) {
            return "Was not recognized as holding such a value";
        } else if (pos < end) {
            return "Unexpected character at offset " + pos;
        } else if (patval != 0) {
            // For example "YYYY-MM" against two dashes ends with patval still '-'.
            return "Premature end at offset " + pos;
        } else if (lastpv == '.') {
            // Handle missing last field from fraction
            values[pix - 1] = (char) val;
        }

        // Remaining boundary slots are zeroed, since the array may come from the connection's pool
        // and would otherwise keep earlier contents.
        while (pix < slots) {
            values[pix++] = 0;
        }
        return null;
    }

    protected void parseOrThrow(char values[], char pattern[], char strval[],
            int start, int end) throws java.sql.SQLException {
        // The exception quotes the original untrimmed text from start to end.
        String err = validatePattern(values, pattern, strval, start, end);
        if (err != null)
            throw ErrorFactory.formatException(new String(strval, start, end - start),
                    this.typeCode, err);
    }

    protected boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    /**
     * Creates a new calendar for each conversion.
     */
    private Calendar newCalendar() {
        // A fresh default-zone calendar per call, because the conversions set fields on the
        // calendar they are given.
        return Calendar.getInstance();
    }

    Date getDate(PackedColumn column) throws java.sql.SQLException {
        return getDateWithCalendar(column, newCalendar());
    }

    Time getTime(PackedColumn column) throws java.sql.SQLException {
        return getTimeWithCalendar(column, newCalendar());
    }

    Timestamp getTimestamp(PackedColumn column) throws java.sql.SQLException {
        return getTimestampWithCalendar(column, newCalendar());
    }

    protected void setDate(Session session, PackedColumn column, Date date)
            throws java.sql.SQLException {
        setDateWithCalendar(session, column, date, newCalendar());
    }

    protected void setTime(Session session, PackedColumn column, Time time)
            throws java.sql.SQLException {
        setTimeWithCalendar(session, column, time, newCalendar());
    }

    protected void setTimestamp(Session session, PackedColumn column,
            Timestamp timestamp) throws java.sql.SQLException {
        setTimestampWithCalendar(session, column, timestamp, newCalendar());

    }

    /**
     * Sets the Calendar time/date to milliseconds time of big date object.
     */
    protected static void setCalendarTime(Calendar calendar, java.util.Date date) {
        calendar.setTimeInMillis(date.getTime());
    }

    /**
     * Describes a value for a warning; times get the given fraction appended.
     */
    private String describeValue(java.util.Date time, int nanos, int digits) {
        // java.sql.Time.toString shows no fraction, so for times the original fraction is appended
        // to the warning text.
        if (time instanceof java.sql.Time) {
            return formatTimeFraction((java.sql.Time) time, nanos, digits);
        }
        return time.toString();
    }

    private String formatTimeFraction(java.sql.Time time, int nanos, int digits) {
        String frac = String.valueOf(nanos);
        String left = ".";
        int n = digits - frac.length();

        // Left-pads the fraction to the given digit count: nanos 5 with 3 digits gives ".005".
        while (n-- > 0) {
            left += "0";
        }

        return time.toString() + left + frac;
    }

    protected int roundFraction(Session session, java.util.Date time,
            int nanos, int digits, int resolution) {
        boolean warn = false;

        int orig_nanos = nanos;
        int orig_digits = digits;

        // scale up
        while (digits < resolution) {
            digits++;
            nanos *= 10;
        }

        // scale down (with warning)
        while (digits > resolution) {
            // Scaling down truncates; the first nonzero dropped digit adds one warning quoting the
            // original value, so 1234 with four digits at resolution 3 gives 123 and a warning,
            // while 1230 gives 123 silently.
            if (!warn && nanos % 10 != 0) {
                String describe = describeValue(time, orig_nanos, orig_digits);

                session.addWarning(ErrorFactory.toWarning(ErrorFactory.exceptionWithArgs(-22116, ErrorFactory.typeName(this.typeCode), describe,
                                Integer.toString(resolution), resolution != 1 ? "s" : "")));
                warn = true;
            }
            digits--;
            nanos /= 10;
        }
        return nanos;
    }

    /**
     * Writes date to the values starting as position 'pos'
     * 
     * @return position after element (char)
     */
    protected char writeDate(char values[], char pos, int year, int month,
            int day) throws java.sql.SQLException {

        // getYear makes BC years negative, so they fail this check as well.
        if (year < 1 || year > 9999) {
            throw ErrorFactory.exceptionWithArgs(-22061, "YEAR", String.valueOf(year), "1", "9999");
        }
        // Each field advances pos by what writeDigits returns, with widths 4, 2 and 2.
        pos += ErrorFactory.writeDigits(values, pos, 4, year);
        pos += ErrorFactory.writeDigits(values, pos, 2, month);
        pos += ErrorFactory.writeDigits(values, pos, 2, day);
        return pos;
    }

    protected int getYear(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // BC years are negated so that writeDate rejects them instead of storing the year without
        // its era.
        if (calendar.get(Calendar.ERA) == java.util.GregorianCalendar.BC)
            year = -1 * year;
        return year;
    }

    /**
     * Writes date from the Calendar to the values.
     * 
     * @param values
     *            to write chars
     * @param pos
     *            position
     * @param calendar
     *            content
     * @return position after field
     */
    protected char writeDateFrom(char values[], char pos, Calendar calendar)
            throws java.sql.SQLException {

        // Calendar months are zero-based, hence the +1.
        return writeDate(values, pos, getYear(calendar), calendar
                .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes time of day into the values
     * 
     * @return position after last element (char)
     */
    protected char writeTime(char values[], char pos, int hour, int minute,
            int second) throws java.sql.SQLException {
        pos += ErrorFactory.writeDigits(values, pos, 2, hour);
        pos += ErrorFactory.writeDigits(values, pos, 2, minute);
        pos += ErrorFactory.writeDigits(values, pos, 2, second);

        return pos;
    }

    protected char writeTimeFrom(char values[], char pos, Calendar calendar)
            throws java.sql.SQLException {
        return writeTime(values, pos, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    protected Time readTime(char value[], int pos, Calendar calendar)
            throws java.sql.SQLException {

        // value holds digit values, not characters: hour, minute and second take two each from
        // pos, and up to nine fraction digits follow at pos+6.
        int hour = (value[pos + 0] * 10) + value[pos + 1];
        int min = value[pos + 2] * 10 + value[pos + 3];
        int sec = value[pos + 4] * 10 + value[pos + 5];

        int nanos = 0;
        int i = 0;

        // The first three fraction digits form milliseconds, with digits at or past the scale
        // counted as zero, so scale 2 with digits 1, 2, 3 yields 120. A nonzero digit among the
        // remaining six adds one warning, since Time keeps only milliseconds, and stops the scan.
        for (; i < 9; i++) {
            if (i < 3) {
                nanos *= 10;
                if (i < scale) {
                    nanos += value[pos + 6 + i];
                }
            } else if (value[pos + 6 + i] != 0) {
                warnings.addWarning(ErrorFactory.toWarning(wrapException(false, ErrorFactory.exception(-22040))));
                break;
            }
        }

        // Time values are anchored on the epoch day in the calendar's zone.
        calendar.set(1970, Calendar.JANUARY, 1, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, nanos);
        return new Time(calendar.getTimeInMillis());
    }

    protected Timestamp readTimestamp(char values[], int pos, int year,
            int month, int day, Calendar calendar) throws java.sql.SQLException {
        // Same layout as readTime; month must already be zero-based because it goes straight into
        // Calendar.set.
        int hour = (values[pos + 0] * 10) + values[pos + 1];
        int min = values[pos + 2] * 10 + values[pos + 3];
        int sec = values[pos + 4] * 10 + values[pos + 5];

        int nanos = 0;
        int i = 0;

        // All nine fraction digits form nanoseconds, zeroing those at or past the scale: scale 3
        // with digits 4, 5, 6 gives 456000000.
        for (; i < 9; i++) {
            nanos *= 10;
            if (i < scale) {
                nanos += values[pos + 6 + i];
            }
        }

        calendar.set(year, month, day, hour, min, sec);
        // Milliseconds are cleared and the full fraction is applied afterwards with setNanos,
        // which replaces the fractional second of the Timestamp.
        calendar.set(Calendar.MILLISECOND, 0);
        Timestamp result = new Timestamp(calendar.getTimeInMillis());
        result.setNanos(nanos);
        return result;
    }
}
