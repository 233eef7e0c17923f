package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Subclass of DateTypeBase for the TIMESTAMP datatype.
 */

class TimestampType extends DateTypeBase {
    
    /**
     * Separators between year, month, day, hour, minute, second and fraction, in that order; the
     * space splits date from time.
     */
    private static final char[] TIMESTAMP_SEPARATORS =
    new char[] { '-', '-', ' ', ':', ':', '.' };
    
    
    /**
     * Constructor reading column meta information from a
     * map.
     */
    
    TimestampType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index)
    throws SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }
    
    /**
     * One larger when scale > 0, for the '.' that getString puts before the fraction.
     */
    int getDisplaySize() {
        return scale == 0 ? precision + 5 : precision + 6;
    }
    
    int getTypeId() {
        return java.sql.Types.TIMESTAMP;
    }
    
    String getTypeName() {
        return "TIMESTAMP(" + scale + ")";
    }
    
    Object getObject(Session session, PackedColumn value)
    throws SQLException {
        return getTimestamp(value);
    }
    
    String getClassName()
    throws SQLException {
        return "java.sql.Timestamp";
    }
    
    String getString(PackedColumn value)
    throws SQLException {
        Connection con = value.getConnection();
        
        // The digits come back as values 0-9: 14 for YYYYMMDDHHMMSS at index 0-13, then up to 9
        // fraction digits at 14-22. Text is written from index 23 so no unread digit is
        // overwritten; at scale 9 it ends at index 51, inside the 52 chars requested.
        char[] buffer = con.allocator.allocateChars(52);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // Convert from digits to string representation.
            
            temporal[ 23 ] = (char) ( '0' + temporal[  0 ] );
            temporal[ 24 ] = (char) ( '0' + temporal[  1 ] );
            temporal[ 25 ] = (char) ( '0' + temporal[  2 ] );
            temporal[ 26 ] = (char) ( '0' + temporal[  3 ] );
            temporal[ 27 ] = '-';
            temporal[ 28 ] = (char) ( '0' + temporal[  4 ] );
            temporal[ 29 ] = (char) ( '0' + temporal[  5 ] );
            temporal[ 30 ] = '-';
            temporal[ 31 ] = (char) ( '0' + temporal[  6 ] );
            temporal[ 32 ] = (char) ( '0' + temporal[  7 ] );
            temporal[ 33 ] = ' ';
            temporal[ 34 ] = (char) ( '0' + temporal[  8 ] );
            temporal[ 35 ] = (char) ( '0' + temporal[  9 ] );
            temporal[ 36 ] = ':';
            temporal[ 37 ] = (char) ( '0' + temporal[ 10 ] );
            temporal[ 38 ] = (char) ( '0' + temporal[ 11 ] );
            temporal[ 39 ] = ':';
            temporal[ 40 ] = (char) ( '0' + temporal[ 12 ] );
            temporal[ 41 ] = (char) ( '0' + temporal[ 13 ] );
            
            // The text is 19 chars for YYYY-MM-DD HH:MM:SS, plus the '.' and scale digits; scale 6
            // gives 26.
            if ( scale > 0 ) {
                temporal[ 42 ] = '.';
                
                for ( int i = 0 ; i < scale ; i++ )
                    temporal[ 43 + i ] = (char) ( '0' + temporal[ 14 + i ] );
            }
            // Return the value as a String.
            
            return new String(temporal, 23, 19 + ( scale > 0 ? 1 : 0 ) + scale);
            
        }
        finally {
            con.allocator.releaseChars(buffer);
        }
    }
    
    
    /**
     * Gets this column data as a java.sql.Date object,
     * using a non default Calendar.
     */
    
    Date getDateWithCalendar(PackedColumn value, Calendar cal)
    throws SQLException {
        Connection con = value.getConnection();
        
        // 14 date and time digits plus up to 9 fraction digits.
        char[] buffer = con.allocator.allocateChars(23);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // Convert from digits to integers.
            
            int year   = temporal[  0 ] * 1000 + temporal[  1 ] * 100 +
            temporal[  2 ] * 10 + temporal[  3 ];
            int month  = temporal[  4 ] * 10 + temporal[  5 ];
            int day    = temporal[  6 ] * 10 + temporal[  7 ];
            int hour   = temporal[  8 ] * 10 + temporal[  9 ];
            int minute = temporal[ 10 ] * 10 + temporal[ 11 ];
            // Any non-zero digit from index 8 on, time or fraction, adds a warning below; the
            // conversion still goes ahead.
            int second = temporal[ 12 ] * 10 + temporal[ 13 ];
            
            // If the time or fraction part is not zero, give a
            // warning.
            
            if ( temporal[  8 ] != 0 || temporal[  9 ] != 0 ||
                 temporal[ 10 ] != 0 || temporal[ 11 ] != 0 ||
                 temporal[ 12 ] != 0 || temporal[ 13 ] != 0 ||
                 temporal[ 14 ] != 0 || temporal[ 15 ] != 0 ||
                 temporal[ 16 ] != 0 || temporal[ 17 ] != 0 ||
                 temporal[ 18 ] != 0 || temporal[ 19 ] != 0 ||
                 temporal[ 20 ] != 0 || temporal[ 21 ] != 0 ||
                 temporal[ 22 ] != 0 )
                warnings.addWarning(
                                               SqlErrors.toWarning(wrapException(false,
                                                                                        SqlErrors.fromCode(-22040))));
            
            // Construct Date from this.
            
            cal.set(year, month - 1, day, 0, 0, 0);
            // Clears milliseconds left in the caller's calendar. The month above is minus 1
            // because Calendar months start at 0. The time of day is cut to midnight, as the
            // warning above says.
            cal.set(Calendar.MILLISECOND, 0);
            return new Date(cal.getTimeInMillis());
        }
        finally {
            con.allocator.releaseChars(buffer);
        }
    }
    
    
    /**
     * Gets this column data as a java.sql.Time object,
     * using a non default Calendar.
     */
    
    Time getTimeWithCalendar(PackedColumn value, Calendar cal)
    throws SQLException {
        Connection con = value.getConnection();
        
        char[] buffer = con.allocator.allocateChars(23);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // Index 8 is where the HHMMSS digits start.
            return readTime(temporal, 8, cal);
        }
        finally {
            con.allocator.releaseChars(buffer);
        }
        
    }
    
    
    /**
     * Gets this column data as a java.sql.Timestamp object,
     * using a non default Calendar.
     */
    
    Timestamp getTimestampWithCalendar(PackedColumn value, Calendar cal)
    throws SQLException {
        Connection con = value.getConnection();
        
        char[] buffer = con.allocator.allocateChars(23);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // The month is made zero-based with - 1 to match Calendar; the time digits are read
            // from index 8.
            return readTimestamp(temporal, 8, temporal[  0 ] * 1000 +
                                 temporal[  1 ] * 100 + temporal[  2 ] * 10 + temporal[  3 ],
                                 temporal[  4 ] * 10 + temporal[  5 ] - 1,
                                 temporal[  6 ] * 10 + temporal[  7 ], cal);
            
        }
        finally {
            con.allocator.releaseChars(buffer);
        }
        
    }
    
    
    /**
     * Get the value as a long.
     */
    long getLong(PackedColumn value)
    throws SQLException {
        // Numeric and boolean conversions of a timestamp are always rejected with the same error.
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Get the value as a double.
     */
    
    double getDouble(PackedColumn value)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Get the value as a float.
     */
    
    float getFloat(PackedColumn value)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Get the value as a BigDecimal.
     */
    
    BigDecimal getBigDecimal(PackedColumn value)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    /**
     * Gets this column data as a BigDecimal object with the given
     * scale.
     *
     * @param value A PackedColumn instance holding the data for this
     *		    column.
     * @param scale The number of digits to the right of the
     *		    decimal point in the returned value.
     * @return A BigDecimal with the given scale, or null
     *		    if the value being viewed is SQL null.
     */
    
    BigDecimal getScaledBigDecimal(PackedColumn value, int scale)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Get the value as a boolean.
     */
    
    boolean getBoolean(PackedColumn value)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Set the value from a Java string
     */
    
    void setString(Session session, PackedColumn value, String input)
    throws SQLException {
        // A null string stores SQL null rather than failing.
        if ( input == null )
            value.setNull(this);
        else {
            try {
                Connection con = value.getConnection();
                
                // Copy the parameter (parsing it may modify it).
                
                int inputLength = input.length();
                char[] inputBuffer = con.allocator.allocateChars(inputLength);
                try {
                    input.getChars(0, inputLength, inputBuffer, 0);
                    
                    char[] buffer = con.allocator.allocateChars(35 + inputLength);
                    try {
                        // Afterwards buffer[0] to buffer[6] hold the offsets where each field
                        // starts, and buffer[7] where the fraction ends. The check below demands 4
                        // year digits, 2 digits for every other field and at most 9 fraction
                        // digits.
                        copyWithSeparators(buffer, inputBuffer, 0, inputLength);
                        
                        // Check format of input string.
                        
                        if ( buffer[  1 ] - buffer[  0 ] != 4  ||
                             buffer[  2 ] - buffer[  1 ] != 2  ||
                             buffer[  3 ] - buffer[  2 ] != 2  ||
                             buffer[  4 ] - buffer[  3 ] != 2 ||
                             buffer[  5 ] - buffer[  4 ] != 2 ||
                             buffer[  6 ] - buffer[  5 ] != 2 ||
                             buffer[  7 ] - buffer[  6 ] > 9 )
                            throw SqlErrors.badFormat(input, typeCode,
                                                             "Timestamp not on YYYY-MM-DD HH:MM:SS format");
                        
                        // Get numbers from string.
                        
                        int yyyy = parseInt(buffer, buffer[  0 ], buffer[  1 ]);
                        int mm = parseInt(buffer, buffer[  1 ], buffer[  2 ]);
                        int dd = parseInt(buffer, buffer[  2 ], buffer[  3 ]);
                        int hh = parseInt(buffer, buffer[  3 ], buffer[  4 ]);
                        int mi = parseInt(buffer, buffer[  4 ], buffer[  5 ]);
                        int ss = parseInt(buffer, buffer[  5 ], buffer[  6 ]);
                        int fraction = 0;
                        
                        // A fraction end of 0 means no fraction was given, and fraction stays 0.
                        if ( buffer[  7 ] > 0 ) {
                            fraction = parseInt(buffer, buffer[  6 ], buffer[  7 ]);
                            
                            // Pads the fraction to 9 digits so it counts nanoseconds: ".25" gives
                            // 25, then seven multiplications by 10 give 250000000.
                            int i = buffer[  7 ];
                            while ( i - buffer[  6 ] < 9 ) {
                                fraction *= 10;
                                i++;
                            }
                            
                        }
                        
                        // The month is checked before it indexes DAYS_IN_MONTH, so that lookup
                        // only sees 1-12. February 29 then passes only in a leap year.
                        if ( yyyy > 9999 || yyyy < 1 || mm > 12 || mm < 1 )
                            throw SqlErrors.fromCode(-22045);
                        
                        // Check day in month.
                        
                        if ( dd < 1 || dd > DAYS_IN_MONTH[ mm ] )
                            if ( ! ( mm == 2 && dd == 29 && isLeapYear(yyyy) ) )
                                throw SqlErrors.fromCode(-22045);
                        
                        // Hour 24 and second 60 are rejected.
                        if ( hh > 23 || hh < 0 || mi > 59 || mi < 0 || ss > 59 ||
                             ss < 0 || fraction > 999999999 || fraction < 0 )
                            throw SqlErrors.fromCode(-22045);
                        
                        // Give a warning if there are fraction digits that will be
                        // discarded.
                        
                        warnFractionDigits(session, buffer,
                                           buffer[  6 ], buffer[  7 ], input);
                        
                        // Adjust the number of digits in the fraction part to
                        // match the type in the database.
                        
                        if ( buffer[  7 ] - buffer[  6 ] > scale )
                            buffer[  7 ] = (char) ( buffer[  6 ] + scale );
                        else {
                            // Too many fraction digits: the end offset above is cut back to scale,
                            // dropping the rest after the warning. Too few: writeFraction appends
                            // zeros and returns how many it added, which moves the end offset on.
                            buffer[  7 ] +=
                            SqlErrors.writeFraction(buffer, buffer[  7 ], scale - ( buffer[  7 ] - buffer[  6 ] ),
                                                   0);
                        }
                        
                        // setTemporal reads the digits from buffer[0] to buffer[1], the layout
                        // writeTimestamp also builds, so the fraction end goes into buffer[1].
                        buffer[  1 ] = buffer[  7 ];
                        
                        // Set the new value.
                        
                        value.setTemporal(this, precision, scale, typeCode, buffer);
                        
                    }
                    finally {
                        con.allocator.releaseChars(buffer);
                    }
                }
                finally {
                    con.allocator.releaseChars(inputBuffer);
                }
            }
            catch(SQLException e) {
                // On SQLState 22018 the string is tried as a JDBC date literal and then as a time
                // literal. If both fail, the first parse error is thrown, as is any other error.
                if (e.getSQLState().equals("22018")) {
                    try {
                        setDate(session, value, Date.valueOf(input));
                    }
                    catch(IllegalArgumentException dex) {
                        try {
                            setTime(session, value, Time.valueOf(input));
                        }
                        catch(IllegalArgumentException tex) {
                            throw e;
                        }
                    }
                }
                else
                    throw e;
            }
        }
    }
    
    
    /**
     * Set the value from a boolean.
     */
    
    void setBoolean(PackedColumn value, boolean input)
    throws SQLException {
        throw wrapSetException(SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Write a java.util.Date to this column. The date can be either a
     * java.util.Date, java.sql.Date or java.sql.Timestamp. Having the
     * nanos parameter provides better precision than obtaining it from
     * the date parameter.
     *
     * @param year The year to be stored, or negative
     *	       if the year should be obtained from the
     *	       calendar.
     */
    
    private void writeTimestamp(Session session, PackedColumn value, java.util.Date input,
                                int year, int month, int day, int hours, int minutes, int seconds,
                                int nanos, Calendar cal)
    throws SQLException {
        // A null input stores SQL null.
        if ( input != null ) {
            int overhead = 2;
            
            Connection con = value.getConnection();
            // 2 chars for the start and end offsets, then 4 year digits, 2 each for month, day,
            // hour, minute and second, and 9 fraction digits.
            char[] buffer = con.allocator.
            allocateChars(overhead + 4 + 2 + 2 + 2 + 2 + 2 + 9 + 10);
            try {
                // The calendar must hold the input before writeDateFrom or writeTimeFrom reads its
                // fields.
                setCalendarTime(cal, input);
                
                // Leave room for 2 digit length field.
                
                buffer[ 0 ] = (char) overhead;
                
                // A negative year takes the whole date from the calendar, and negative hours the
                // whole time; month, day, minutes and seconds are then ignored. A negative nanos
                // uses the calendar's milliseconds, rounded from 3 digits to scale.
                char endMark;
                
                // Store the date from either the fields input or the
                // provided Calendar.
                
                if ( year >= 0 )
                    endMark = writeDate(buffer, (char) overhead, year, month, day);
                else
                    endMark = writeDateFrom(buffer, (char) overhead, cal);
                
                // Store the time from either the fields input or the
                // provided Calendar.
                
                if ( hours >= 0 )
                    endMark = writeTime(buffer, endMark, hours, minutes, seconds);
                else
                    endMark = writeTimeFrom(buffer, endMark, cal);
                
                // Round and then write out the fraction part.
                
                buffer[ 1 ] = (char) ( endMark +
                                       SqlErrors.writeFraction(buffer, endMark, scale,
                                                                  nanos >= 0 ? nanos : roundFraction(session, input, cal.get(Calendar.MILLISECOND), 3, scale)));
                
                // Store the value in the database.
                
                value.setTemporal(this, precision, scale, typeCode, buffer);
            }
            finally {
                con.allocator.releaseChars(buffer);
            }
        }
        else
            value.setNull(this);
    }
    
    
    /**
     * Set the value from a java.sql.Date object,
     * using a non default Calendar.
     */
    
    void setDateWithCalendar(Session session, PackedColumn value,  Date input, Calendar cal)
    throws SQLException {
        // The date comes from the calendar; the time is fixed at 00:00:00 with a zero fraction.
        writeTimestamp(session, value,  input, -1, -1, -1, 0, 0, 0, 0, cal);
    }
    
    
    /**
     * Set the value from a java.sql.Time object,
     * using a non default Calendar.
     *
     * Since a java Time value has no date part, the date is taken
     * from a calendar adjusted by the connection.
     */
    
    void setTimeWithCalendar(Session session, PackedColumn value,  Time input, Calendar cal)
    throws SQLException {
        
        // A Time has no date, so the connection's fixed date is used, read in the caller's time
        // zone. writeDate takes a 1-based month, hence the + 1 on Calendar.MONTH.
        Calendar fdc = Calendar.getInstance(cal.getTimeZone());
        value.getConnection().applyFixedDate(fdc);
        
        writeTimestamp(session, value,  input, fdc.get(Calendar.YEAR),
                       fdc.get(Calendar.MONTH) + 1, fdc.get(Calendar.DAY_OF_MONTH),
                       -1, -1, -1, -1, cal);
        
    }
    
    
    /**
     * Set the value from a java.sql.Timestamp object,
     * using a non default Calendar.
     */
    
    void setTimestampWithCalendar(Session session, PackedColumn value,  Timestamp input, Calendar cal)
    throws SQLException {
        // Date and time come from the calendar, and the nanoseconds are rounded from 9 digits to
        // scale. A null input passes 0 and is stored as SQL null.
        writeTimestamp(session, value,  input, -1, -1, -1, -1, -1, -1,
                       roundFraction(session, input, input != null ? input.getNanos() : 0, 9, scale), cal);
    }
    
    
    /**
     * Set the value from a BigDecimal.
     */
    
    void setBigDecimal(PackedColumn value, BigDecimal input)
    throws SQLException {
        throw wrapSetException(SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Set the value from a float.
     */
    
    void setFloat(PackedColumn value, float input)
    throws SQLException {
        throw wrapSetException(SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Set the value from a double.
     */
    
    void setDouble(PackedColumn value, double input)
    throws SQLException {
        throw wrapSetException(SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Set the value from a long.
     */
    
    void setLong(PackedColumn value, long input)
    throws SQLException {
        throw wrapSetException(SqlErrors.fromCode(-22006));
    }
    
    
    /**
     * Copy timestamp string and remove any field separators.
     */
    
    protected void copyWithSeparators(char[] to, char[] from, int start, int end)
    throws SQLException {
        parseOrThrow(to, TIMESTAMP_SEPARATORS, from, start, end);
    }
}
// EOF
