/*
 * Defines the shared base for a column or parameter descriptor in a JDBC row: it decodes the
 * descriptor fields from an IntMap, answers metadata queries, and converts values to and from a
 * PackedColumn row. Almost every get and set conversion here throws a wrapped type-mismatch error
 * (-22006), so a concrete column type overrides only the conversions it supports. The narrow
 * numeric getters and setters route through getLong and setLong, and the decimal and floating
 * getters parse getString. The column name and the catalog, schema, table and domain names are
 * read lazily and cached; readColumnInfo must assign the name slots and save the row data before
 * catalogName, schemaName, tableName or a domain-based typeName can read them. Row data is located
 * through setVariableIndex, which pairs a per-row offset entry with a fixed offset, and
 * relocateData shifts later data when a variable-length value changes size.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

abstract class ColumnMeta implements Cloneable {

    /**
     * Reads the column descriptor at 1 + offset in data. The name is not read here; getName reads
     * it later from dataPos and the stored name offset.
     */
    ColumnMeta(IntMap data, int dataPos, int offset,
		   int fieldCount, boolean nullable, int index) {

	// data is kept only until getName has read the name, so the descriptor's IntMap stays
	// referenced by this column until then.
	this.data = data;
	this.dataPos = dataPos;

	// The type code is stored with its sign dropped, so a descriptor holding -12 or 12 gives
	// typeCode 12 either way.
	typeCode = (data.getInt(1 + offset) >= 0
		    ? data.getInt(1 + offset)
		    : -data.getInt(1 + offset));

	// Each optional field is read only when the descriptor has enough fields: field k sits at 1 +
	// offset + k and needs fieldCount of at least k + 1. Missing fields keep their default 0,
	// which for tableId and domainId means no table or domain metadata.
	if (fieldCount >= 6)
	    tableId = data.getInt(1 + offset + 5);
	if (fieldCount >= 7) {
	    columnNumber = data.getInt(1 + offset + 6);
	}

	if (fieldCount >= 8) {
	    domainId = data.getInt(1 + offset + 7);
	}

	if (fieldCount >= 9) {
	    flags = data.getInt(1 + offset + 8);
	    // Convert flags given as decimal digits to one nibble per digit.
	    if (!data.hasNibbleFlags())
		flags = flagsToNibbles(flags);
	}

	// With fewer than four or five fields, nameOffset and nameLength stay 0, so getName later asks
	// for zero characters.
	if (fieldCount >= 4)
	    nameOffset = data.getInt(1 + offset + 3);
	if (fieldCount >= 5)
	    nameLength = data.getInt(1 + offset + 4);

	this.nullable = nullable;
	this.index = index;

	assert nameLength >= 0;
	assert index >= 0;
    }

    /**
     * Pairs the row entry that holds this column's variable data offset with the fixed offset
     * added to it; getDataOffset and relocateData depend on both, and variableIndex stays -1 until
     * this is called.
     */
    void setVariableIndex(int varIndex, int dataOffset) {
	this.variableIndex = varIndex;
	this.dataOffset = dataOffset;
    }

    /** The precision to report as column metadata. */
    int getPrecision() {
	return getDataLength();
    }

    /** The scale to report as column metadata. */
    int getScale() {
	return getDataLength();
    }


    /** The byte length of the column in the fixed number of bytes
     *  always carried in a row.
     */
    int getRowDataLength(PackedColumn packed) {
	// relocateData takes this as the old length of the value before it is resized.
	return getDataLength();
    }

    /** The number of bytes used to read out a column value. Usually
     *  the same as the size of the protocol field carrying the data
     *  for fixed-size fields, but variable for variable size
     *  fields.
     */
    protected abstract int getDataLength();

    /** The most characters that the column's value takes as text. */
    abstract int getDisplaySize() throws SQLException;

    abstract int getTypeId() throws SQLException;
    abstract String getTypeName() throws SQLException;

    abstract Object getObject(Session session, PackedColumn packed) throws SQLException;

    /**
     * On first call, positions data using dataPos and nameOffset, reads nameLength characters,
     * then clears data so later calls return the cached name. The assertion holds because either a
     * name is already cached or the descriptor data is still present; the no-argument constructor
     * sets an empty name, so it never reads.
     */
    String getName() {
	assert name != null || data != null;
	if (name == null) {
	    data.setIntPos(dataPos, nameOffset);
	    name = data.readStrLatin1orNcharChars(nameLength);
	    data = null;
	}
	assert name != null;
	return name;
    }

    /** The fully qualified Java class name for this column. */
    abstract String getClassName() throws SQLException;

    /**
     * Builds a column with no descriptor: no table or domain metadata, no flags, an empty name and
     * nullable, so getName returns the empty name and the catalog, schema and table readers return
     * empty strings.
     */
    ColumnMeta() {
	tableId = 0; // No meta-data available.
	columnNumber = 0;
	domainId = 0;
	flags = 0;
	name = "";
	nullable = true;
	index = 0;
    }

    /**
     * The visitor collects warnings such as the one from setScaleChecked, which calls it directly,
     * so this must be set before any value is rescaled.
     */
    void setWarnings(ColumnVisitor visitor) {
	warnings = visitor;
    }

    public String toString() {
	String type;
	try {

	    // typeName can fail, for example with a domain id but no saved row data, so any exception
	    // falls back to the class name.
	    type = typeName();
	} catch (Exception ex) {
	    type = getClass().getName();
	}

	// Uses the name field rather than getName, so an unread name prints just "Column" and printing
	// does not trigger the lazy read.
	return new StringBuffer()
	    .append("Column").append(name != null ? " " + name : "")
	    .append("\nType name=").append(type)
	    .append(nullable ? " " : " NOT ").append("NULL")
	    .append("\nTable id=").append(tableId)
	    .append("\nColumn number=").append(columnNumber)
	    .append("\nDomain id=").append(domainId)
	    .append("\nUnnamed=").append(flags)
	    .append("\nVariable index=").append(variableIndex)
	    .append("\nData offset=").append(dataOffset)
	    .append("\nData size=").append(getDataLength())
	    .toString();
    }


    boolean isNullable() {
	return nullable;
    }

    boolean isCaseSensitive() {return false;}

    boolean isSearchable() {return true;}

    boolean isSigned() {return true;}

    /**
     * The 0xF0 nibble holds the tens digit of decimal flags. Nibble 2 or 3 means writable, and 3
     * also means definitely writable. Flags 230 given as decimal become 0x230, which gives nibble 3
     * here and 2 in the 0xF00 nibble, so isOutParameter is true.
     */
    boolean isReadOnly() { return (flags & 0xF0) != 32 && (flags & 0xF0) != 48;}

    boolean isWritable() {return !isReadOnly();}

    /**
     * A parameter is never definitely writable, even with nibble 3 set.
     */
    boolean isDefinitelyWritable() {return !isParameter && (flags & 0xF0) == 48;}

    /**
     * In the 0xF00 nibble, 0 or 1 marks an IN parameter, 2 an OUT and 3 an IN OUT parameter.
     */
    boolean isInParameter() {return (flags & 0xF00) == 256 || (flags & 0xF00) == 0;}

    /**
     * 512 is 0x200, a 2 in the third nibble; 768 below is 0x300.
     */
    boolean isOutParameter() {return (flags & 0xF00) == 512;}

    boolean isInOutParameter() {return (flags & 0xF00) == 768;}

    /**
     * The base read conversions throw -22006 wrapped with the column index and type; a subclass
     * overrides the ones its type supports.
     */
    InputStream getAsciiStream(Session session, PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

	/**
	 * Returns null for a null string and throws a type mismatch for a blank or unparseable one;
	 * surrounding spaces are trimmed first, so " 12.50 " gives 12.50 with scale 2.
	 */
	protected BigDecimal getBigDecimalFromString(PackedColumn packed) throws SQLException {
		final String string = getString(packed);
		BigDecimal result = null;

		if (string != null) {
			final String trimmedResult = string.trim();
			// throwTypeMismatch always throws, so a blank string never reaches the BigDecimal
			// constructor.
			if (trimmedResult.length() == 0)
				throwTypeMismatch(string, "java.math.BigDecimal");
			try {
				result = new BigDecimal(trimmedResult);

			} catch (NumberFormatException nfe) {
				throwTypeMismatch(string, "java.math.BigDecimal");

			}

		}

		return result;
	}

    /**
     * Rounds half-even to scalePart and records a warning only when digits are dropped: 2.345 at
     * scale 2 becomes 2.34 with a warning, while 2.3 becomes 2.30 without one.
     */
    protected BigDecimal setScaleChecked(BigDecimal value, int scalePart) throws SQLException {
	if (value.scale() > scalePart)
	    warnings.addWarning(SqlErrors.toWarning(SqlErrors.error(-22040)));
	return value.setScale(scalePart, BigDecimal.ROUND_HALF_EVEN);
    }

    BigDecimal getBigDecimal(PackedColumn packed) throws SQLException {
	return getBigDecimalFromString(packed);
    }

    BigDecimal getScaledBigDecimal(PackedColumn packed, int scale) throws SQLException {
	final BigDecimal value = getBigDecimalFromString(packed);
	// A null value stays null instead of being rescaled.
	return (value != null ? setScaleChecked(value, scale) : null);
    }

    InputStream getBinaryStream(Session session, PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

    boolean getBoolean(PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

    /**
     * Narrows getLong and rejects values that change in the cast: 300 casts to 44, which differs,
     * so -22047 is thrown, while -128 passes. getInt and getShort apply the same check.
     */
    byte getByte(PackedColumn packed) throws SQLException {
	final long value = getLong(packed);
	final byte result = (byte) value;
	if (result != value)
	    throw wrapException(false, SqlErrors.error(-22047));
	return result;
    }

    byte[] getBytes(PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

    Date getDate(PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

    /**
     * A null string gives 0. Parsing "1e400" yields infinity and gives -22047, "NaN" gives -22046,
     * and text that is not a number gives a type mismatch; the SQLExceptions thrown inside the try
     * are not caught by the NumberFormatException handler.
     */
    double getDouble(PackedColumn packed) throws SQLException {
	final String string = getString(packed);
	double result = 0;
	if (string != null)
	    try {
		result = Double.parseDouble(string);
		if (Double.isInfinite(result))
		    throw wrapException(false, SqlErrors.error(-22047));
		if (Double.isNaN(result))
		    throw wrapException(false, SqlErrors.error(-22046));
	    } catch (NumberFormatException ex) {
		throwTypeMismatch(string, "Java double");
	    }
	return result;
    }

    /**
     * Same checks as getDouble at float range, so "1e39", which overflows a float, gives -22047.
     */
    float getFloat(PackedColumn packed) throws SQLException {
	final String string = getString(packed);
	float result = 0;
	if (string != null)
	    try {
		result = Float.valueOf(string).floatValue();
		if (Float.isInfinite(result))
		    throw wrapException(false, SqlErrors.error(-22047));
		if (Float.isNaN(result))
		    throw wrapException(false, SqlErrors.error(-22046));
	    } catch (NumberFormatException ex) {
		throwTypeMismatch(string, "Java float");
	    }
	return result;
    }

    int getInt(PackedColumn packed) throws SQLException {
	final long value = getLong(packed);
	final int result = (int) value;
	if (result != value)
	    throw wrapException(false, SqlErrors.error(-22047));
	return result;
    }

    /**
     * Base conversion for getByte, getShort and getInt, so those work only in a subclass that
     * overrides this.
     */
    long getLong(PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

    short getShort(PackedColumn packed) throws SQLException {
	final long value = getLong(packed);
	final short result = (short) value;
	if (result != value)
	    throw wrapException(false, SqlErrors.error(-22047));
	return result;
    }

    /**
     * getBigDecimal, getDouble and getFloat parse this value, so a subclass that overrides it gets
     * those conversions too.
     */
    String getString(PackedColumn packed) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }

	int getChars(PackedColumn packed, char[] buffer) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	int getFixedSize() {
		return 0;
	}

	/**
	 * Uses a Calendar for the default time zone and delegates, so a subclass need only override
	 * getTimeWithCalendar; getTimestamp does the same with getTimestampWithCalendar.
	 */
	Time getTime(PackedColumn packed) throws SQLException {
		return getTimeWithCalendar(packed, Calendar.getInstance());
	}

	Timestamp getTimestamp(PackedColumn packed) throws SQLException {
		return getTimestampWithCalendar(packed, Calendar.getInstance());
	}

	InputStream getUnicodeStream(Session session, PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	// Methods below are for writing data.

	void setAsciiStreamWithLength(Session session, PackedColumn packed, InputStream stream, int length)
			throws SQLException {
		// wrapSetException reports the failure as having happened while setting.
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setAsciiStreamWithLength(Session session, PackedColumn packed, InputStream stream, long length)
			throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setAsciiStream(Session session, PackedColumn packed, InputStream stream) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

    void setBigDecimal(PackedColumn packed, BigDecimal bigdecimal) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setBinaryStream(Session session, PackedColumn packed, InputStream stream, int length) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setBinaryStreamWithLength(Session session, PackedColumn packed, InputStream stream, long length)
	    throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setBinaryStreamNoLength(Session session, PackedColumn packed, InputStream stream) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setBoolean(PackedColumn packed, boolean b) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    /**
     * Widens to long, so setByte, setShort and setIntAsLong all reach the subclass's setLong.
     */
    void setByte(PackedColumn packed, byte b) throws SQLException {
	setLong(packed, b);
    }

    void setBytes(Session session, PackedColumn packed, byte bytes[]) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setCharacterStream(Session session, PackedColumn packed, Reader reader, int length) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setCharacterStreamWithLength(Session session, PackedColumn packed, Reader reader, long length)
	    throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setCharacterStreamNoLength(Session session, PackedColumn packed, Reader reader) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setDate(Session session, PackedColumn packed, Date date) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setDouble(PackedColumn packed, double d) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setFloat(PackedColumn packed, float f) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    void setIntAsLong(PackedColumn packed, int i) throws SQLException {
	setLong(packed, i);
    }

    void setLong(PackedColumn packed, long l) throws SQLException {
	throw wrapSetException(SqlErrors.error(-22006));
    }

    /**
     * sqlType is not used here; a NOT NULL column rejects null with -22029 before the row is
     * touched.
     */
    void setNull(PackedColumn packed, int sqlType) throws SQLException {
	if (nullable == false)
	    throw wrapSetException(SqlErrors.error(-22029));
	packed.setNull(this);
    }

    void setNullWithName(PackedColumn packed, int sqlType, String typeName) throws SQLException {
	setNull(packed, sqlType);
    }
    /**
     * Dispatches on the runtime class: null becomes setNull with Types.NULL, Byte, Short and
     * Integer all go through setIntAsLong to setLong, and an object that is both a Clob and a Blob
     * goes to setClob because that is tested first. Any other class gives -22006.
     */
    void setObjectValue(Session session, PackedColumn packed, Object anObject) throws SQLException
    {
	if(anObject == null)
	    setNull(packed, java.sql.Types.NULL);
	else
	if(anObject instanceof String)
	    setString(session, packed, (String) anObject);
	else
	if(anObject instanceof BigDecimal)
	    setBigDecimal(packed, (BigDecimal) anObject);
	else
	if(anObject instanceof Boolean)
	    setBoolean(packed, ((Boolean) anObject).booleanValue());
	else
	if(anObject instanceof Byte)
	    setIntAsLong(packed, ((Byte) anObject).byteValue());
	else
	if(anObject instanceof Short)
	    setIntAsLong(packed, ((Short) anObject).shortValue());
	else
	if(anObject instanceof Integer)
	    setIntAsLong(packed, ((Integer) anObject).intValue());
	else
	if(anObject instanceof Long)
	    setLong(packed, ((Long) anObject).longValue());
	else
	if(anObject instanceof Float)
	    setFloat(packed, ((Float) anObject).floatValue());
	else
	if(anObject instanceof Double)
	    setDouble(packed, ((Double) anObject).doubleValue());
	else
	if(anObject instanceof byte[])
	    setBytes(session, packed, (byte[]) anObject);
	else
	if(anObject instanceof Date)
	    setDate(session, packed, (Date) anObject);
	else
	if(anObject instanceof Time)
	    setTime(session, packed, (Time) anObject);
	else
	if(anObject instanceof Timestamp)
	    setTimestamp(session, packed, (Timestamp) anObject);
	else
	if(anObject instanceof Clob)
	    setClob(session, packed, (Clob) anObject);
	else
	if(anObject instanceof Blob)
	    setBlob(session, packed, (Blob) anObject);
	else
	    throw wrapSetException(SqlErrors.error(-22006));
    }

    /**
     * The base version ignores scale and, in the overload below, the target type, and stores the
     * object by its own class.
     */
    void setObjectWithScale(Session session, PackedColumn packed, Object anObject, int scale) throws SQLException {
	setObjectValue(session, packed, anObject);
    }

    void setObjectWithScaleAndType(Session session, PackedColumn packed, Object anObject, int scale, int type)
	    throws SQLException {
	setObjectValue(session, packed, anObject);
    }

    void setShort(PackedColumn packed, short i) throws SQLException {
	setLong(packed, i);
    }

	void setString(Session session, PackedColumn packed, String string) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

    /** Sets a string value without a session. */
    void setStringValue(PackedColumn packed, String string) throws SQLException {
	    setString(null, packed, string);
    }

	void setTime(Session session, PackedColumn packed, Time time) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setTimestamp(Session session, PackedColumn packed, Timestamp timestamp) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setUnicodeStream(Session session, PackedColumn packed, InputStream stream, int length) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setUnicodeStreamWithLength(Session session, PackedColumn packed, InputStream stream, long length)
			throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	Array getArray(PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	AbstractBlob getBlob(Session session, PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	Reader getCharacterStream(Session session, PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	AbstractClob getClobLocator(Session session, PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	Date getDateWithCalendar(PackedColumn packed, Calendar cal) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	/**
	 * The type map is not used here.
	 */
	Object getObjectWithMap(Session session, PackedColumn packed, Map map) throws SQLException {
		return getObject(session, packed);
	}

	Ref getRef(PackedColumn packed) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	Time getTimeWithCalendar(PackedColumn packed, Calendar cal) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	Timestamp getTimestampWithCalendar(PackedColumn packed, Calendar cal) throws SQLException {
		throw wrapException(false, SqlErrors.error(-22006));
	}

	void setArray(PackedColumn packed, Array theArray) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setBlob(Session session, PackedColumn packed, Blob blob) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setClob(Session session, PackedColumn packed, Clob value) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setDateWithCalendar(Session session, PackedColumn packed, Date date, Calendar cal) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setRef(PackedColumn packed, Ref theRef) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setTimeWithCalendar(Session session, PackedColumn packed, Time time, Calendar cal) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setTimestampWithCalendar(Session session, PackedColumn packed, Timestamp timestamp, Calendar cal)
			throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	void setUrl(PackedColumn packed, URL x) throws SQLException {
		throw wrapSetException(SqlErrors.error(-22006));
	}

	/**
	 * Adds leading zeros to reach 10 characters, so "12345" becomes "0000012345"; longer strings
	 * are returned unchanged.
	 */
	String padLeftTo10(String timeString) {
		if (timeString.length() < 10)
			return SqlErrors.repeat('0', 10 - timeString.length()) + timeString;
		else
			return timeString;
	}

	/**
	 * Pads with zeros so the last '.' lands at index 19: "12.5" has it at 2 and gains 17 zeros.
	 * Without a '.', lastIndexOf gives -1 and 20 zeros are added.
	 */
	String padLeftTo19(String s) {
		final int fractionStart = s.lastIndexOf('.');
		if (fractionStart < 19) {
			return SqlErrors.repeat('0', 19 - fractionStart) + s;
		} else
			return s;
	}

	/**
	 * Always throws; the offending text goes through SqlErrors.truncate with a limit of 20, and
	 * the column's type name comes from typeName.
	 */
	void throwTypeMismatch(String s, String javaType) throws SQLException {
		throw wrapSetException(SqlErrors.conversionError(-22093, typeName(),
				SqlErrors.truncate(s, 20), javaType));
	}

	boolean isNullValue(PackedColumn packed) throws SQLException {
		// The null test is made at the column's resolved offset in this row, taken from
		// getDataOffset.
		return packed.isNull(this, getDataOffset(packed));
	}

	/** Write the table id, column number and, if set, the domain id. */
	void writeColumnInfo(IntMap interpreter)  {

	    // Columns without a table id write nothing. Otherwise at least 29 * 4 of free space, as
	    // getFreeSpace measures it, is ensured before the three or five ints are appended.
	    if (tableId != 0) {
		if (interpreter.getFreeSpace() < 29 * 4) {
		    interpreter.grow(2 * interpreter.getFreeOffset());
		}
		interpreter.appendInt(0x00024008);
		interpreter.appendInt(tableId);
		interpreter.appendInt(columnNumber);
		// The domain pair is written only for a nonzero domain id, matching readColumnInfo, which
		// assigns a domain slot under the same condition.
		if (domainId != 0) {
		    interpreter.appendInt(0x0001100A);
		    interpreter.appendInt(domainId);
		}

		interpreter.reserveRows(interpreter.currentRowNumber() - 1);
	    }
	}

	/** Assign the offsets of the catalog, schema, table, type and
	 *  domain names, starting at the given offset. Returns the next
	 *  free offset.
	 */
	int readColumnInfo(IntMap interpreter, final int tableInfoOffset)    {
	    // Slots are handed out in order from tableInfoOffset: with 10 and a domain id, catalog 10,
	    // schema 11, table 12, type 13, domain 14, returning 15; without a domain it returns 14,
	    // and with no table id it returns 10 unchanged.
	    int offsetOffset = tableInfoOffset;
	    if (tableId != 0) {
		catalogOffset = offsetOffset++;
		schemaOffset = offsetOffset++;
		tableOffset = offsetOffset++;
		typeOffset = offsetOffset++;
		if (domainId != 0) {
		    domainOffset = offsetOffset++;
		}

		rowData = interpreter; // Save for lazy fetching of names
	    }
	    return offsetOffset;
	}

	// Lazy reading of the names.

	String catalogName() throws SQLException {
	    // No table id means no slots were assigned, so an empty string is returned without
	    // touching rowData.
	    if (tableId == 0) {
		return "";
	    }
	    if (catalog == null) {
		// Each name ends at the entry after its slot; an end of -1 means no name is present and
		// caches an empty string.
		final int endOffset =
		    rowData.getInt(catalogOffset + 1);
		if (endOffset == -1)
		    catalog = "";
		else {
		    // The start is the nearest non-negative entry at or before the slot, searching no
		    // lower than index 4, and defaults to 0. With slot 10 holding -1, slot 9 holding 8 and
		    // slot 11 holding 20, the start is 8 and 12 bytes are read.
		    int startOffset = -1;
		    for (int offset = catalogOffset; offset >= 4 && startOffset < 0; offset--)
			startOffset = rowData.getInt(offset);
		    if (startOffset < 0)
			startOffset = 0;

		    // Entry 2 gives the row offset; rowData is positioned from rowOffset + 1 and
		    // startOffset before the bytes are read.
		    final int rowOffset = rowData.getInt(2);
		    rowData.setIntPos(rowOffset + 1, startOffset);
		    catalog = rowData.readStrLatin1orNcharBytes(endOffset
								   - startOffset);
		}
	    }
	    return catalog;
	}

	/**
	 * Same lookup as catalogName, using schemaOffset.
	 */
	String schemaName() throws SQLException {
	    if (tableId == 0) {
		return "";
	    }
	    if (schema == null) {
		final int endOffset =
		    rowData.getInt(schemaOffset + 1);
		if (endOffset == -1)
		    schema = "";
		else {
		    int startOffset = -1;
		    for (int offset = schemaOffset; offset >= 4 && startOffset < 0; offset--)
			startOffset = rowData.getInt(offset);
		    if (startOffset < 0)
			startOffset = 0;

		    final int rowOffset = rowData.getInt(2);
		    rowData.setIntPos(rowOffset + 1, startOffset);
		    schema = rowData.readStrLatin1orNcharBytes(endOffset
								  - startOffset);
		}
	    }
	    return schema;
	}

	/**
	 * Same lookup as catalogName, using tableOffset.
	 */
	String tableName() throws SQLException {
	    if (tableId == 0) {
		return "";
	    }
	    if (table == null) {
		final int endOffset =
		    rowData.getInt(tableOffset + 1);
		if (endOffset == -1)
		    table = "";
		else {
		    int startOffset = -1;
		    for (int offset = tableOffset; offset >= 4 && startOffset < 0; offset--)
			startOffset = rowData.getInt(offset);
		    if (startOffset < 0)
			startOffset = 0;

		    final int rowOffset = rowData.getInt(2);
		    rowData.setIntPos(rowOffset + 1, startOffset);
		    table = rowData.readStrLatin1orNcharBytes(endOffset
							     - startOffset);
		}

	    }
	    return table;
	}

	/**
	 * The result is cached in the typeName field. With a domain id the name is read from the
	 * domain slot by the same lookup as catalogName, which needs readColumnInfo to have saved
	 * rowData; otherwise the subclass's getTypeName supplies it.
	 */
	String typeName() throws SQLException {

	    if (typeName == null) {
		if (domainId != 0) {
		    final int endOffset =
			rowData.getInt(domainOffset + 1);
		    if (endOffset == -1)
			typeName = "";
		    else {
			int startOffset = -1;
			for (int offset = domainOffset; offset >= 4 && startOffset < 0; offset--)
			    startOffset = rowData.getInt(offset);
			if (startOffset < 0)
			    startOffset = 0;

			final int rowOffset = rowData.getInt(2);
			rowData.setIntPos(rowOffset + 1, startOffset);
			typeName = rowData.readStrLatin1orNcharBytes(endOffset - startOffset);
		    }
		} else {
		    typeName = getTypeName();
		}
	    }
	    return typeName;
	}

    URL getUrl(PackedColumn r) throws SQLException {
	throw wrapException(false, SqlErrors.error(-22006));
    }
	// Adds the column or parameter index and type to the message.
	protected SQLException wrapException(boolean isSet, SQLException sqlException)
		throws SQLException {

		// Builds, but does not throw, a new exception whose message names the direction, parameter
		// or column, the index and the type, as in "When getting column 3 of type ...: " followed
		// by the original message; callers throw the result. SQL state and error code are kept,
		// and for this driver's own exception type the error position and length too.
		if (sqlException instanceof com.selnerio.jdbc.SQLException) {
			final com.selnerio.jdbc.SQLException selnerioSqlException = (com.selnerio.jdbc.SQLException) sqlException;

			return new com.selnerio.jdbc.SQLException((new StringBuffer()).append(
					"When ").append(isSet ? "setting" : "getting").append(" ").append
					(isParameter ? "parameter" : "column")
					.append(" ").append(index).append(" of type ").append(getTypeName()).append(": ").append(sqlException.getMessage
					()).toString(), sqlException.getSQLState(),
					sqlException.getErrorCode(), selnerioSqlException.getErrorPosition
					(), selnerioSqlException.getErrorLength());
		} else
			return new SQLException((new StringBuffer()).append("When ")
					.append(isSet ? "setting" : "getting").append(" ").append(isParameter ? "parameter" : "column")
					.append(" ").append(index).append(" of type ").append(getTypeName())
					.append(": ").append(sqlException.getMessage()).toString(),
					sqlException.getSQLState(),	sqlException.getErrorCode());

	}

	/**
	 * throwTypeMismatch uses this as well, so its messages say "setting" even from a getter.
	 */
	protected SQLException wrapSetException(SQLException sqlException) throws SQLException {
		return wrapException(true, sqlException);
	}

    /** Marks this column as a parameter. */
    void markParameter() {
	// isDefinitelyWritable, isColumn and the wrapped error messages all read this flag.
	isParameter = true;
    }

    /** Returns whether this is a result set column or not. */
    boolean isColumn() {
	return !isParameter;
    }

    /**
     * Adds the fixed offset to the row's entry at variableIndex: a fixed offset of 4 with an entry
     * of 100 gives 104.
     */
    int getDataOffset(PackedColumn value) {
	return dataOffset + value.getRowIntValue(variableIndex);
    }

    public ColumnMeta copy() {
	try {
	    // Object.clone copies fields shallowly, so the copy shares rowData, data and the warning
	    // visitor with this column; the class implements Cloneable, so the catch is not expected
	    // to run.
	    return (ColumnMeta) clone();
	} catch (CloneNotSupportedException ex) {
	    throw new Error((new StringBuffer())
		    .append("Exception ")
		    .append(ex.getClass().getName())
		    .append(" was unexpectedlyt caught").toString());
	}
    }

    /**
     * Turns a flags value written as decimal digits into one hex nibble per digit, so the masks in
     * isReadOnly, isInParameter and the like can each test one digit. 1234 becomes 0x1234. Only the three
     * low digits are reduced modulo 10; whatever is left after them is shifted in whole, so 12345
     * becomes 0xC345.
     */
    private static int flagsToNibbles(int decimalFlags) {

	// Each step takes the lowest remaining decimal digit into the next nibble: 230 gives 0 in bits
	// 0 to 3, 3 in bits 4 to 7 and 2 in bits 8 to 11.
	int nibbleFlags = ((decimalFlags % 10) << (0 * 4));
	decimalFlags /= 10;
	nibbleFlags |= ((decimalFlags % 10) << (1 * 4));
	decimalFlags /= 10;
	nibbleFlags |= ((decimalFlags % 10) << (2 * 4));
	decimalFlags /= 10;
	nibbleFlags |= (decimalFlags << (3 * 4));

       	return nibbleFlags;
    }

    /**
     * Only a writable row and a relocatable column are changed, and only when the length differs.
     * The bytes after the column's old end, up to the end given by the row entry at rowOffsets,
     * move to start at the new end, then each later offset entry shifts by the length change.
     */
    void relocateData(PackedColumn interpreter, int newLength) {
	if (interpreter.isWritable()) {
	    if (relocatable) {
		final int oldLength = getRowDataLength(interpreter);
		if (newLength != oldLength) {
		    final int offset = getDataOffset(interpreter);
		    // getRowInt(1) divided by 4 gives the entry count; the entry at that index marks where
		    // the row data ends and so sets the move length.
		    final int rowOffsets = interpreter.getRowInt(1)/4;
		    // The move must come before the offsets loop, because its length is read from the end
		    // entry that the loop adjusts. With offset 40, old length 8 and new length 12, bytes
		    // starting at 48 move to 52.
		    interpreter.moveRange(
		               offset + newLength // To
			     , offset + oldLength // From
			     , interpreter.getRowInt(rowOffsets )
			       - (offset + oldLength) // Length
			       );
		    // Entries variableIndex + 2 through rowOffsets gain newLength - oldLength, +4 in the
		    // example, so following columns and the end marker point at their moved data.
		    for (int nextColumn = variableIndex + 1;
				nextColumn < rowOffsets;
					nextColumn++) {
		       interpreter.setRowInt(nextColumn + 1
		                           , interpreter.getRowInt(nextColumn + 1 )
					          + newLength - oldLength);
		    }
		}
	    }
	}


    }

	/** Index of the row entry holding the variable data offset. */
	protected int variableIndex = -1;

    /** Offset of the data relative to the variable data offset. */
    protected int dataOffset = 0;

	/** Is null allowed for this column? */
	protected boolean nullable;

	/** The number of this column in the array of columns. */
	protected int index;

	/** The selnerio_type code. */
	protected int typeCode;

	/** The table id this column comes from. Used to obtain catalog schema and table. */
	protected int tableId;

	/** The column number. */
	protected int columnNumber;

	/** The domain id, used to obtain the type name. */
	protected int domainId;

	/** The type flags for this column. */
	protected int flags;

	/**
	 * Offset and length of the name used by getName; both stay 0 when the descriptor is too short
	 * to hold them.
	 */
	private int nameOffset;
	private int nameLength;

	/** The data the name is read from lazily; null once read. */
	private IntMap data;
	/**
	 * Position passed with nameOffset when getName reads the name.
	 */
	private int dataPos;

	/**
	 * Slot indices in rowData assigned by readColumnInfo; domainOffset is set only when domainId
	 * is nonzero.
	 */
	protected int catalogOffset;
	protected int schemaOffset;
	protected int tableOffset;
	protected int typeOffset;
	protected int domainOffset;

	/**
	 * Names cached by the lazy readers; null means not read yet, while an empty string is a cached
	 * result.
	 */
	protected String catalog = null;
	protected String schema = null;
	protected String table = null;
	protected String remarks = null;
	protected String typeName = null;


	protected final int minVersion = 0x00000001;
	protected final int maxVersion = 0x00000001;

	/**
	 * relocateData does nothing while this is false.
	 */
	protected boolean relocatable = false;

	/** The column name.*/
	private String name = null;

	/** Warnings generated by this column. */
	protected ColumnVisitor warnings = null;

	/** Set when this column is used as a parameter. */
	protected boolean isParameter = false;


	/**
	 * Saved by readColumnInfo for the lazy name readers; stays null for a column without a table
	 * id.
	 */
	protected IntMap rowData;

}
