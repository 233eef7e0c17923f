/*
 * Converts SQL DATE column values between the column's packed temporal form and Java values. Reads
 * take the eight year, month and day digit values that readTemporalChars returns, then either
 * render them as yyyy-mm-dd or load them into a Calendar at midnight to build a Date or Timestamp.
 * Writes parse a string against a dash pattern, or format a Calendar into digits, and hand the
 * array to setTemporal. Numeric and boolean reads and writes all throw. Each conversion that
 * touches digits borrows a char array from the connection's allocator and returns it in a finally
 * block, so a thrown error does not keep the buffer.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Type handling for SQL DATE values.
 */
class DateType extends DateTypeBase {

    /**
     * Separators validatePattern expects after the year group and after the month group; the day
     * group follows with no separator.
     */
    private static final char[] DASHES = new char[] { '-', '-' };

    /**
     * Initializes a new object carrying type information.
     */
    DateType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index)
            throws java.sql.SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }

    /**
     * The display size, 10 for yyyy-mm-dd, as TimeType and TimestampType report theirs.
     */
    int getDisplaySize() {
        return 10;
    }

    int getTypeId() {
        return java.sql.Types.DATE;
    }

    String getTypeName() {
        return "DATE";
    }

    Object getObject(Session session, PackedColumn column)
            throws java.sql.SQLException {
        return getDate(column);
    }

    String getClassName() throws java.sql.SQLException {
        return "java.sql.Date";
    }

    String getString(PackedColumn column) throws java.sql.SQLException {

        Connection connection = column.getConnection();

        // Eighteen slots: the first eight receive the digit values from readTemporalChars and the
        // last ten are reused as the output text, so no second buffer is needed.
        char pooled[] = connection.allocator.allocateChars(18);
        try {
            char buffer[] = column.readTemporalChars(pooled, this, precision, scale, typeCode);
            if (buffer == null) {
                return null;
            }

            // Digits arrive as numeric values 0 to 9, so adding '0' turns each into its character;
            // the year fills slots 8-11, a dash slot 12, the month 13-14, a dash 15 and the day
            // 16-17.
            buffer[8] = (char) ('0' + buffer[0]);
            buffer[9] = (char) ('0' + buffer[1]);
            buffer[10] = (char) ('0' + buffer[2]);
            buffer[11] = (char) ('0' + buffer[3]);
            buffer[12] = '-';
            buffer[13] = (char) ('0' + buffer[4]);
            buffer[14] = (char) ('0' + buffer[5]);
            buffer[15] = '-';
            buffer[16] = (char) ('0' + buffer[6]);
            buffer[17] = (char) ('0' + buffer[7]);

            // Only the ten formatted characters are copied into the String, so the pooled array
            // can be released afterwards.
            return new String(buffer, 8, 10);
        } finally {
            connection.allocator.releaseChars(pooled);
        }
    }

    Date getDateWithCalendar(PackedColumn column, Calendar calendar)
            throws java.sql.SQLException {

        Connection connection = column.getConnection();

        char pooled[] = connection.allocator.allocateChars(8);
        try {
            char buffer[] = column.readTemporalChars(pooled, this, precision,
                    scale, typeCode);
            if (buffer == null) {
                return null;
            }

            // The year is rebuilt from four digit values, and Calendar months are zero-based, so
            // month digits 1 and 2 give 12 and then index 11; hour, minute and second are forced
            // to zero.
            calendar.set(buffer[0] * 1000 + buffer[1] * 100 + buffer[2] * 10
                    + buffer[3], buffer[4] * 10 + buffer[5] - 1, buffer[6] * 10
                    + buffer[7], 0, 0, 0);
            // The six-argument set leaves the millisecond field as it was, so it is cleared here
            // to give an exact midnight.
            calendar.set(Calendar.MILLISECOND, 0);

            return new Date(calendar.getTimeInMillis());
        } finally {
            connection.allocator.releaseChars(pooled);
        }
    }

    Timestamp getTimestampWithCalendar(PackedColumn column, Calendar calendar)
            throws java.sql.SQLException {

        Connection connection = column.getConnection();

        // Same midnight conversion as getDateWithCalendar; only the first eight slots are read,
        // and the resulting Timestamp always has a zero time and zero nanoseconds.
        char pooled[] = connection.allocator.allocateChars(18);
        try {
            char wholeBuffer[] = column.readTemporalChars(pooled, this, precision,
                    scale, typeCode);
            if (wholeBuffer == null) {
                return null;
            }

            calendar.set(wholeBuffer[0] * 1000 + wholeBuffer[1] * 100
                    + wholeBuffer[2] * 10 + wholeBuffer[3], wholeBuffer[4] * 10
                    + wholeBuffer[5] - 1, wholeBuffer[6] * 10 + wholeBuffer[7],
                    0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return new Timestamp(calendar.getTimeInMillis());
        } finally {
            connection.allocator.releaseChars(pooled);
        }
    }

    long getLong(PackedColumn column) throws java.sql.SQLException {
        // Numeric reads of a date are not supported; every numeric and boolean getter reports the
        // same error, wrapped by wrapException.
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    double getDouble(PackedColumn column) throws java.sql.SQLException {
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    float getFloat(PackedColumn column) throws java.sql.SQLException {
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    BigDecimal getBigDecimal(PackedColumn column) throws java.sql.SQLException {
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    BigDecimal getScaledBigDecimal(PackedColumn column, int scale)
            throws java.sql.SQLException {
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    boolean getBoolean(PackedColumn column) throws java.sql.SQLException {
        throw wrapException(false, ErrorFactory.exception(-22006));
    }

    void setString(Session session, PackedColumn column, String strval)
            throws java.sql.SQLException {
        if (strval != null) {
            try {

                Connection connection = column.getConnection();

                int strLen = strval.length();
                // The parser works on char arrays, so the string is copied into a pooled one
                // first.
                char charVal[] = connection.allocator.allocateChars(strLen);
                try {
                    strval.getChars(0, strLen, charVal, 0);

                    // Ten leading slots hold the field boundary header written by validatePattern
                    // and the digits follow from slot 10, so 20 plus the string length leaves room
                    // for every digit.
                    char values[] = connection.allocator.allocateChars(20 + strLen);
                    try {
                        // Fills values[0] with 10 and values[1..3] with the end offset of each
                        // digit group; a well-formed input gives 10, 14, 16, 18, so the
                        // differences checked below are 4, 2 and 2.
                        copyWithDashes(values, charVal, 0, strLen);

                        // Check pattern
                        if (values[1] - values[0] != 4
                                || values[2] - values[1] != 2
                                || values[3] - values[2] != 2) {
                            throw ErrorFactory
                                    .formatException(strval, typeCode,
                                            "Date not on YYYY-MM-DD format.");
                        }

                        // Validate date fields
                        int y = parseInt(values, values[0], values[1]);
                        int m = parseInt(values, values[1], values[2]);
                        int d = parseInt(values, values[2], values[3]);

                        // The parsed fields are still character digits, which parseInt converts;
                        // the year must lie in 1 to 9999, the same range writeDate enforces, and
                        // the month in 1 to 12.
                        if (y > 9999 || y < 1 || m > 12 || m < 1) {
                            throw ErrorFactory.exception(-22045);
                        }
                        // A day beyond DAYS_IN_MONTH passes only as the 29th of February in a leap
                        // year; because && binds tighter than ||, a day below 1 fails in any
                        // month.
                        if (d < 1
                                || d > DAYS_IN_MONTH[m]
                                && (m != 2 || d != 29 || !isLeapYear(y))) {
                            throw ErrorFactory.exception(-22045);
                        }

                        // end of parsed data
                        values[1] = values[3];
                        // setTemporal receives the digit start in values[0] and, after the
                        // overwrite above, the end of the day digits in values[1], for example 10
                        // and 18.
                        column.setTemporal(this, precision, this.scale, typeCode, values);
                    } finally {
                        connection.allocator.releaseChars(values);
                    }
                } finally {
                    connection.allocator.releaseChars(charVal);
                }
            } catch (java.sql.SQLException e) {
                // A failure with SQLState 22018 is retried by parsing the whole string with
                // Timestamp.valueOf, so a full timestamp text stores its date part through
                // setTimestamp; if that parse also fails, the original date error is thrown
                // instead.
                if (e.getSQLState().equals("22018")) {
                    try {
                        // Retry as a timestamp string
                        setTimestamp(session, column, java.sql.Timestamp.valueOf(strval));
                    } catch (IllegalArgumentException e2) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        } else
            column.setNull(this);
    }

    private void setDateWithCalendar(Session session, PackedColumn column,
            java.util.Date date, Calendar calendar) throws java.sql.SQLException {

        if (date != null) {

            // The digits start after a two-slot header: values[0] holds that start and values[1]
            // the position after the last written digit.
            char headerlen = 2;
            Connection connection = column.getConnection();

            char values[] = connection.allocator.allocateChars(headerlen + 4 + 2 + 2 + 10);

            try {
                // Loads the instant into the calendar, so the written year, month and day are
                // those in the calendar's time zone.
                setCalendarTime(calendar, date);
                values[0] = headerlen;
                values[1] = writeDateFrom(values, headerlen, calendar);
                column.setTemporal(this, precision, scale, typeCode, values);
            } finally {
                connection.allocator.releaseChars(values);
            }
        } else
            column.setNull(this);
    }

    void setDateWithCalendar(Session session, PackedColumn column,
            java.sql.Date date, Calendar calendar) throws java.sql.SQLException {
        // The cast selects the private java.util.Date overload; without it the call would resolve
        // back to this method and recurse without end.
        setDateWithCalendar(session, column, (java.util.Date) date, calendar);
    }

    void setTimestampWithCalendar(Session session, PackedColumn column,
            java.sql.Timestamp timestamp, Calendar calendar)
            throws java.sql.SQLException {
        // Storing the date also loads the timestamp into the calendar, which the checks below
        // read, so this call has to come first.
        setDateWithCalendar(session, column, timestamp, calendar);
        // Only the date part is stored, so a nonzero hour, minute, second or nanosecond adds a
        // warning to the session; with a null session the time is dropped without a warning.
        if (timestamp != null
                && (calendar.get(Calendar.HOUR_OF_DAY) != 0
                        || calendar.get(Calendar.MINUTE) != 0
                        || calendar.get(Calendar.SECOND) != 0 || timestamp
                        .getNanos() != 0)) {
            if (session != null)
                session.addWarning(ErrorFactory.toWarning(ErrorFactory.exceptionWithArgs(-22117, timestamp.toString(), ErrorFactory.typeName(typeCode))));
        }
    }

    void setBoolean(PackedColumn column, boolean value)
            throws java.sql.SQLException {
        // Numeric and boolean values cannot be stored in a date; every such setter throws the same
        // error through wrapSetException.
        throw wrapSetException(ErrorFactory.exception(-22006));
    }

    void setBigDecimal(PackedColumn column, java.math.BigDecimal values)
            throws java.sql.SQLException {
        throw wrapSetException(ErrorFactory.exception(-22006));
    }

    void setFloat(PackedColumn column, float value)
            throws java.sql.SQLException {
        throw wrapSetException(ErrorFactory.exception(-22006));
    }

    void setDouble(PackedColumn column, double value)
            throws java.sql.SQLException {
        throw wrapSetException(ErrorFactory.exception(-22006));
    }

    void setLong(PackedColumn column, long value) throws java.sql.SQLException {
        throw wrapSetException(ErrorFactory.exception(-22006));
    }

    protected void copyWithDashes(char values[], char strval[], int start,
            int end) throws java.sql.SQLException {
        // Requires three digit groups separated by '-'; validatePattern trims surrounding spaces,
        // and a malformed string becomes a format exception.
        parseOrThrow(values, DASHES, strval, start, end);
    }
}
