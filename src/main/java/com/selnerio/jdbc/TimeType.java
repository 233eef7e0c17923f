package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclass of DateTypeBase for the TIME datatype.
 */

class TimeType extends DateTypeBase {
    
    /**
     * Separators expected between hours, minutes, seconds and fraction, in that order.
     */
    private static final char[] TIME_SEPARATORS = new char[] { ':', ':', '.' };
    
    /**
     * Constructor reading column meta information from a
     * map.
     */
    
    TimeType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index)
    throws SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }
    
    /**
     * Equals the length of the text getString returns: 8 for HH:MM:SS, plus the '.' and one char
     * per fraction digit when scale > 0, so scale 3 gives 12.
     */
    int getDisplaySize() {
        return scale == 0 ? 8 : 9 + scale;
    }
    
    int getTypeId() {
        return java.sql.Types.TIME;
    }
    
    String getTypeName() {
        return "TIME(" + scale + ")";
    }
    
    Object getObject(Session session, PackedColumn value)
    throws SQLException {
        return getTime(value);
    }
    
    String getClassName()
    throws SQLException {
        return "java.sql.Time";
    }
    
    String getString(PackedColumn value)
    throws SQLException {
        Connection con = value.getConnection();
        
        // The digits come back as values 0-9: 6 for HHMMSS from index 0, then scale fraction
        // digits. The text is built from index 15 so it never overwrites a digit still to be read.
        // At scale 9 the digits fill 0-14 and the text ends at index 32, inside the 33 chars
        // requested.
        char[] buffer = con.allocator.allocateChars(33);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // Convert from digits to string representation.
            
            temporal[ 15 ] = (char) ( '0' + temporal[  0 ] );
            temporal[ 16 ] = (char) ( '0' + temporal[  1 ] );
            temporal[ 17 ] = ':';
            temporal[ 18 ] = (char) ( '0' + temporal[  2 ] );
            temporal[ 19 ] = (char) ( '0' + temporal[  3 ] );
            temporal[ 20 ] = ':';
            temporal[ 21 ] = (char) ( '0' + temporal[  4 ] );
            temporal[ 22 ] = (char) ( '0' + temporal[  5 ] );
            
            // With scale 0 no '.' is written, so the result is exactly HH:MM:SS.
            if ( scale > 0 ) {
                temporal[ 23 ] = '.';
                
                for ( int i = 0 ; i < scale ; i++ )
                    temporal[ 24 + i ] = (char) ( '0' + temporal[ 6 + i ] );
            }
            
            // Return the value as a String.
            
            return new String(temporal, 15, 8 + ( scale > 0 ? 1 : 0 ) + scale);
            
        }
        finally {
            // Every buffer taken with allocateChars is released in finally, also when the read
            // throws.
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
        
        // Only the digits are needed here: 6 time digits plus up to 9 fraction digits.
        char[] buffer = con.allocator.allocateChars(15);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            return readTime(temporal, 0, cal);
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
        
        char[] buffer = con.allocator.allocateChars(15);
        try {
            char[] temporal = value.readTemporalChars(buffer, this,
                                                      precision, scale, typeCode);
            
            // Return null if the value is null.
            
            if ( temporal == null )
                return null;
            
            // A TIME has no date, so the date part comes from the connection's fixed date, read in
            // the caller's time zone. Calendar.MONTH is zero-based and is passed unchanged, as
            // TimestampType passes month - 1 to readTimestamp.
            Calendar fdc = Calendar.getInstance(cal.getTimeZone());
            value.getConnection().applyFixedDate(fdc);
            
            return readTimestamp(temporal, 0, fdc.get(Calendar.YEAR),
                                 fdc.get(Calendar.MONTH),
                                 fdc.get(Calendar.DAY_OF_MONTH), cal);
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
        // Numeric and boolean conversions of a time value are always rejected with the same error.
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
                    
                    char[] buffer = con.allocator.allocateChars(27 + inputLength);
                    try {
                        // Afterwards buffer[0] to buffer[3] hold the offsets where hours, minutes,
                        // seconds and fraction start, and buffer[4] where the fraction ends. The
                        // check below demands 2 digits for each of hours, minutes and seconds and
                        // at most 9 fraction digits.
                        copyWithSeparators(buffer, inputBuffer, 0, inputLength);
                        
                        // Check format of input string.
                        
                        if ( buffer[  1 ] - buffer[  0 ] != 2  ||
                             buffer[  2 ] - buffer[  1 ] != 2 ||
                             buffer[  3 ] - buffer[  2 ] != 2 ||
                             buffer[  4 ] - buffer[  3 ] > 9 )
                            throw SqlErrors.badFormat(input, typeCode,
                                                             "Time not on HH:MM:SS format");
                        
                        
                        // Get numbers from string.
                        
                        int hh = parseInt(buffer, buffer[  0 ], buffer[  1 ]);
                        int mm = parseInt(buffer, buffer[  1 ], buffer[  2 ]);
                        int ss = parseInt(buffer, buffer[  2 ], buffer[  3 ]);
                        int fraction = 0;
                        
                        // A fraction end of 0 means no fraction was given, and fraction stays 0.
                        if ( buffer[  4 ] > 0 ) {
                            fraction = parseInt(buffer, buffer[  3 ], buffer[  4 ]);
                            
                            // Pads the fraction to 9 digits so it counts nanoseconds: ".5" gives
                            // 5, then eight multiplications by 10 give 500000000.
                            int i = buffer[  4 ];
                            while ( i - buffer[  3 ] < 9 ) {
                                fraction *= 10;
                                i++;
                            }
                            
                        }
                        
                        // Range checks.
                        
                        if ( hh > 23 || hh < 0 || mm > 59 || mm < 0 || ss > 59 ||
                             ss < 0 || fraction > 999999999 || fraction < 0 )
                            throw SqlErrors.fromCode(-22045);
                        
                        // Give a warning if there are fraction digits that will be
                        // discarded.
                        
                        warnFractionDigits(session, buffer,
                                           buffer[  3 ], buffer[  4 ], input);
                        
                        // Adjust the number of digits in the fraction part to
                        // match the type in the database.
                        
                        if ( buffer[  4 ] - buffer[  3 ] > scale )
                            buffer[  4 ] = (char) ( buffer[  3 ] + scale );
                        else {
                            // Too many fraction digits: the end offset above is cut back to scale,
                            // dropping the rest after the warning. Too few: writeFraction appends
                            // zeros and returns how many it added, which moves the end offset on.
                            buffer[  4 ] +=
                            SqlErrors.writeFraction(buffer, buffer[  4 ], scale - ( buffer[  4 ] - buffer[  3 ] ),
                                                   0);
                        }
                        
                        // setTemporal reads the digits from buffer[0] to buffer[1], the layout
                        // writeDate also builds, so the fraction end is moved into buffer[1].
                        buffer[  1 ] = buffer[  4 ];
                        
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
                // On SQLState 22018 the input is tried again with Timestamp.valueOf and stored as
                // a timestamp. If that parse also fails, the first error is thrown, as is any
                // other error.
                if (e.getSQLState().equals("22018")) {
                    try {
                        setTimestamp(session, value, Timestamp.valueOf(input));
                    }
                    catch(IllegalArgumentException iae) {
                        throw e;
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
     * java.util.Date, java.sql.Date or java.sql.Timestamp.
     */
    
    private void writeDate(Session session, PackedColumn value, Date input, int nanos, Calendar cal)
    throws SQLException {
        // A null input stores SQL null.
        if ( input != null ) {
            int overhead = 2;
            
            Connection con = value.getConnection();
            // The 2 chars of overhead hold the start and end offsets in buffer[0] and buffer[1];
            // then come 6 time digits and 9 fraction digits.
            char[] buffer = con.allocator.allocateChars(overhead + 2 + 2 + 2 + 9 + 10);
            try {
                // The calendar must hold the input before writeTimeFrom reads its fields.
                setCalendarTime(cal, input);
                
                // Leave room for 2 digit length field.
                
                buffer[ 0 ] = (char) overhead;
                
                // Store the time from the provided Calendar.
                
                char endMark = writeTimeFrom(buffer, (char) overhead, cal);
                
                // Round and then write out the fraction part.
                
                buffer[ 1 ] = (char) ( endMark +
                                       SqlErrors.writeFraction(buffer, endMark, scale,
                                                                  nanos >= 0 ? nanos : roundFraction(session, input, cal.get(Calendar.MILLISECOND), 3, scale)));
                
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
     * Set the value from a java.sql.Time object,
     * using a non default Calendar.
     */
    
    void setTimeWithCalendar(Session session, PackedColumn value, Time input, Calendar cal)
    throws SQLException {
        // Passing -1 makes writeDate use the calendar's milliseconds, rounded from 3 digits to
        // scale, since a Time carries no nanoseconds.
        writeDate(session, value, input, -1, cal);
    }
    
    
    /**
     * Set the value from a java.sql.Timestamp object,
     * using a non default Calendar.
     */
    
    void setTimestampWithCalendar(Session session, PackedColumn value,  Timestamp input, Calendar cal)
    throws SQLException {
        // The Timestamp's nanoseconds are rounded from 9 digits to scale before writing. A null
        // input passes 0 here and is then stored as SQL null.
        writeDate(session, value, input, roundFraction(session, input, input != null ? input.getNanos() : 0, 9, scale), cal);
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
     * Copy time string and remove any field separators.
     */
    
    protected void copyWithSeparators(char[] to, char[] from, int start, int end)
    throws SQLException {
        parseOrThrow(to, TIME_SEPARATORS, from, start, end);
    }
}
// EOF
