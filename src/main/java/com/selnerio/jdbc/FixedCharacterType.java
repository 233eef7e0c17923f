/*
 * Column metadata for fixed-length CHARACTER and NATIONAL CHARACTER columns, whose values live in
 * a PackedColumn. The constructor reads the declared length in characters and picks 1 or 3 bytes
 * per character. Getters fetch the column text and parse it into numbers, booleans or JDBC
 * temporal types, with fallbacks that warn when precision is dropped. Setters turn values into
 * text through setStringValue, or into streams whose capacity is counted in bytes. charLength and
 * recordLength are hooks that here return the declared length and do nothing.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

class FixedCharacterType extends ColumnMeta {
    protected int length; // # CHARACTERS

    FixedCharacterType(IntMap data, int dataPos, int offset,
		       int fieldCount, boolean nullable, int index, boolean unicode) throws SQLException {
	super(data, dataPos, offset, fieldCount, nullable, index);
	// This holds only when fieldCount is at least 3, because the < 3 test covers the other two.
	assert !(fieldCount < 2 || fieldCount < 3 || fieldCount < 1);
	// The character count is the int two places past offset in the metadata.
	this.length = data.getInt(offset + 1 + 1); // # characters
	national = unicode;
	// National columns use 3 bytes per character, so NATIONAL CHARACTER(10) reports 1 + 10 * 3 =
	// 31 from getDataLength.
	charSize = national ? 3 : 1;
    }

    boolean national;
    int charSize;

    protected int getDataLength() {
	return 1 + length * charSize;
    }
    
    protected int charLength(PackedColumn mi) throws SQLException {
	return length; // # CHARACTERS in the field
    }
    /**
     * Setters call this only with a non-negative encoded length; it is empty here, so that length
     * is dropped.
     */
    protected void recordLength(PackedColumn mi, int encodedLength) throws SQLException {
    }

    Object getObject(Session ses, PackedColumn mi) throws SQLException {
        return getString(mi);
    }

    String getClassName() throws SQLException {
    	return "java.lang.String";
    }

    /**
     * SQL NULL reads as 0, and padding is trimmed first, so "  42  " gives 42, while "4.2" fails
     * with a conversion error.
     */
    long getLong(PackedColumn mi) throws SQLException {
	String d = getString(mi);
	if (d == null)
	    return 0;
	try {
	    return Long.parseLong(d.trim());
	}
	catch (NumberFormatException e) {
	    throw wrapException(false, ErrorFactory.error(-22047));
	}
    }

    String getString(PackedColumn mi) throws SQLException {
    	return mi.readString(this, getDataOffset(mi), charLength(mi), charSize);
    }

    int getChars(PackedColumn mi, char dst[]) throws SQLException {
    	return mi.readChars(dst, this, getDataOffset(mi), charLength(mi), charSize);
    }

    java.sql.Date getDate(PackedColumn mi) throws SQLException {
    	String s = getString(mi);
    	if (s == null)
    	    return null;
    	
    	String info = "Date not on yyyy-mm-dd format"; 
    	s = s.trim();
    	try {
    	    // A plain yyyy-mm-dd string is tried first; any other text falls through to the
    	    // timestamp parse.
    	    return java.sql.Date.valueOf(s);
    	}
    	catch (IllegalArgumentException e1) {
    	    java.sql.Timestamp ts;
    	    try { ts = java.sql.Timestamp.valueOf(s); } catch (IllegalArgumentException e) {
    		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Date", info));
    	    }
    	    // The substrings below assume the zero-padded 19-character timestamp layout, so
    	    // shorter timestamp text is rejected.
    	    if (s.length() < 19) {
    		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Date", info));
    	    }
    	    // A nonzero time part or fraction gives a warning, yet the date from the first 10
    	    // characters is still returned.
    	    if (!"00:00:00".equals(s.substring(11, 19)) ||
    					  ts.getNanos() != 0) {
    	    	warnings.addWarning(ErrorFactory.toWarning(wrapException(false, ErrorFactory.error(-22040))));
    	    }
    	    return java.sql.Date.valueOf(s.substring(0, 10));
    	}
    }

    java.sql.Time getTime(PackedColumn mi) throws SQLException {
	String s = getString(mi);
	if (s == null)
	    return null;
	
	String info = "Time not on hh:mm:ss[.x] format"; 
	s = s.trim();
	try {
	    // Text of length 8 or less, or 19 or more, goes straight to Time.valueOf; a failure there
	    // moves to the timestamp branch.
	    if (s.length() <= 8 || s.length() >= 19)
		return java.sql.Time.valueOf(s);

	    if (s.charAt(8) != '.')
		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Time", info));

	    // Text such as "12:30:45.500" yields a fraction of 500, then a warning and the time
	    // 12:30:45. Non-digit fractions raise NumberFormatException, an IllegalArgumentException,
	    // and so reach the timestamp branch.
	    int fraction = Integer.valueOf(s.substring(9, s.length())).intValue();
	    if (fraction != 0) { // fractional seconds are dropped
		warnings.addWarning(ErrorFactory.toWarning(wrapException(false, ErrorFactory.error(-22040))));
	    }
	    return java.sql.Time.valueOf(s.substring(0, 8));
	}
	catch (IllegalArgumentException e1) {
	    java.sql.Timestamp ts;
	    try { ts = java.sql.Timestamp.valueOf(s); } catch (IllegalArgumentException e) {
		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Time", info));
	    }
	    if (s.length() < 19) {
		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Time", e1.getMessage()));
	    }
	    if (ts.getNanos() != 0) {
	    	warnings.addWarning(ErrorFactory.toWarning(wrapException(false, ErrorFactory.error(-22040))));
	    }
	    // Characters 11 to 19 of a full timestamp hold hh:mm:ss.
	    return java.sql.Time.valueOf(s.substring(11, 19));
	}
    }

    java.sql.Timestamp getTimestamp(PackedColumn mi) throws SQLException {
	String s = getString(mi);
	if (s == null)
	    return null;
	
	String info = "Timestamp not on yyyy-mm-dd hh:mm:ss[.x] format"; 
	s = s.trim();

	try {
	    // AS SPECIFIED, THE SEPARATOR MUST BE BY ' '!
	    return java.sql.Timestamp.valueOf(s);
	}
	catch (IllegalArgumentException e1) {
	    try { // accept a date alone as midnight
		// Date.valueOf accepts one-digit months and days, so the length test keeps a midnight
		// timestamp only for exact yyyy-mm-dd text. Its SQLException is not caught here.
		java.sql.Date.valueOf(s);
		if (s.length() != 10) {
		    throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Timestamp", info));
		}
		return java.sql.Timestamp.valueOf(s + " 00:00:00");
	    }
	    catch (IllegalArgumentException e2) {}
	    Calendar cal = Calendar.getInstance();
	    // The connection adjusts the calendar before use, so time-only text is dated by that
	    // calendar: "13:45:00" becomes that day's date plus " 13:45:00".
	    mi.getConnection().applyFixedDate(cal);
	    try { // prepend the current date to a time-only string
		return java.sql.Timestamp.valueOf(new java.sql.Date(cal.getTimeInMillis()).toString() + " " + s);
	    }
	    catch (IllegalArgumentException e) {
		throw wrapException(false, ErrorFactory.error(ErrorFactory.CONVERSION_ERROR, ErrorFactory.truncate(s,30), "java.sql.Timestamp", info));
	    }
	}
    }

    InputStream getAsciiStream(Session ses, PackedColumn mi) throws SQLException {
    	return mi.openStream(ses, this, charLength(mi), charSize);
    }

    boolean getBoolean(PackedColumn mi) throws SQLException {
    	String s = getString(mi);
	if (s == null)
	    return false;
	// Boolean.valueOf is true only for "true", in any case after trimming; any other text, and
	// NULL, read as false.
	return Boolean.valueOf(s.trim()).booleanValue();
    }

    boolean isCaseSensitive() {
        return true;
    }

    boolean isSigned() {
        return false;
    }

    void setString(Session ses, PackedColumn mi, String s) throws SQLException {
	// A negative encoded length skips recordLength.
	int encodedLength = national ?
	    mi.setUnicodeString(this, length, s) :
	    mi.setFixedString(this, length, s);
	if (encodedLength >= 0) {
	    recordLength(mi, encodedLength);
	}
    }

    void setDate(Session ses, PackedColumn mi, java.sql.Date d) throws SQLException {
    	if (d != null) {
    	    setStringValue(mi, padLeftTo10(d.toString()));
    	}
    	else
    	    mi.setNull(this);
    }

    void setTime(Session ses, PackedColumn mi, java.sql.Time t) throws SQLException {
    	if (t != null)
            setStringValue(mi, t.toString());
    	else
    	    mi.setNull(this);
    }

    void setTimestamp(Session ses, PackedColumn mi, java.sql.Timestamp ts) throws SQLException {
    	if (ts != null) {
            setStringValue(mi, padLeftTo19(ts.toString()));
    	}
    	else
    	    mi.setNull(this);
    }

    /**
     * For a national column each byte is widened to one 3-byte character (00 00 b), as
     * LargeObjectColumn does for CLOBs.
     */
    void setAsciiStreamWithLength(Session ses, PackedColumn mi, InputStream x, int length) throws SQLException {
    	if (national && x != null)
    	    x = new DecodingInputStream(x, length, 1, 3);
    	// The parameter length shadows the field: capacity uses the declared column length and the
    	// stream size uses the caller's, both in bytes.
    	int encodedLength = mi.setStreamChecked(this, this.length * charSize, x, length * charSize, 1);
    	if (encodedLength >= 0) {
	    recordLength(mi, encodedLength);
    	}
    }

    void setAsciiStream(Session ses, PackedColumn mi, InputStream x) throws SQLException {
    	if (national && x != null)
    	    x = new DecodingInputStream(x, -1, 1, 3);
    	int encodedLength = mi.setStream(this, this.length * charSize, x, 1);
    	if (encodedLength >= 0) {
	    recordLength(mi, encodedLength);
    	}
    }

    void setLong(PackedColumn mi, long n) throws SQLException {
	setStringValue(mi, Long.toString(n));
    }

    void setDouble(PackedColumn mi, double n) throws SQLException {
	// Infinity and NaN are rejected because Double.toString would give text such as "Infinity"
	// rather than a number.
	if (Double.isInfinite(n)) {
	    throw wrapSetException(ErrorFactory.error(-22047));
	}
	if (Double.isNaN(n)) {
	    throw wrapSetException(ErrorFactory.error(-22047));
	}
	setStringValue(mi, Double.toString(n));
    }
    void setFloat(PackedColumn mi, float n) throws SQLException {
	if  (Float.isInfinite(n)) {
	    throw wrapSetException(ErrorFactory.error(-22047));
	}
	if (Float.isNaN(n)) {
	    throw wrapSetException(ErrorFactory.error(-22047));
	}
	setStringValue(mi, Float.toString(n));
    }
    void setBigDecimal(PackedColumn mi, java.math.BigDecimal n) throws SQLException {
    	if (n != null) {
	    setStringValue(mi, n.toString());
    	}
    	else
    	    mi.setNull(this);
    }
    void setBoolean(PackedColumn mi, boolean n) throws SQLException {
	setStringValue(mi, new Boolean(n).toString());
    }

    InputStream getUnicodeStream(Session ses, PackedColumn mi) throws SQLException {
    	if (national)
    	    return mi.openNationalUnicodeStream(ses, this, charLength(mi));
    	else
    	    return mi.openUnicodeStream(ses, this, charLength(mi));
    }

    void setUnicodeStream(Session ses, PackedColumn mi, InputStream x, int size) throws SQLException {
    	// Capacity is counted in column bytes, while size is passed on unscaled.
    	int encodedLength = mi.setStreamChecked(this, length * charSize, new DecodingInputStream(x, size, 2, charSize) , size, 0);
    	if (encodedLength >= 0) {
    	    recordLength(mi, encodedLength);
    	}
    }

    Reader getCharacterStream(Session ses, PackedColumn mi) throws SQLException {
	return mi.openReader(this, charLength(mi), national);
    }

    void setCharacterStream(Session ses, PackedColumn mi, Reader reader, int size) throws SQLException {
	if (reader != null) {
	    // Reader characters are re-encoded as charSize-byte units. The capacity and the stream
	    // length are counted in bytes, not characters.
	    InputStream inputStream = new ReaderInputStream(reader, charSize, null);
	    int encodedLength = mi.setStreamChecked(this, length * charSize, inputStream, size * charSize, 0);
	    if (encodedLength >= 0) {
		recordLength(mi, encodedLength);
	    }
	}
	else
	    mi.setNull(this);
    }

    void setCharacterStreamNoLength(Session ses, PackedColumn mi, Reader x) throws SQLException {
	if (x != null) {
	    int encodedLength = mi.setStream(this, length * charSize, new ReaderInputStream(x, charSize, null), 0);
	    if (encodedLength >= 0) {
		recordLength(mi, encodedLength);
	    }
	}
	else
	    mi.setNull(this);
    }

    String getTypeName() {
        // National columns of length 5 give "NATIONAL CHARACTER(5)".
        return (national ? "NATIONAL " : "")
                + "CHARACTER(" + length + ")";
    }

    int getTypeId() { 
        return java.sql.Types.CHAR;
    }

    int getDisplaySize() {
        // The width is the declared character count, not the stored byte size.
        return length;
    }
}
