package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Subclass of ColumnMeta for the UUID type. 
 */

class UuidType extends ColumnMeta
{
    
    /** This field contains the length of the UUID data. */
    
    private int byteLength;
    
    
    /**
     * Constructor reading column meta information from a
     * map.
     */
    
    UuidType(IntMap data, int dataPos, int offset,
             int fieldCount, boolean nullable, int index)
    throws SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
        // Byte length of the value, read from the data entry two after offset.
        byteLength = data.getInt(offset + 1 + 1);
    }
    
    
    /**
     * Data length: the UUID bytes plus one.
     */
    
    protected int getDataLength() {
        // One byte more than the UUID bytes, so a 16-byte value takes 17.
        return 1 + byteLength;
    }
    
    /* Does nothing for this type. */
    
    private void recordLength(PackedColumn value, int length)
    throws SQLException {
    }
    
    
    int getDisplaySize() {
        // Two hex digits per byte plus 4; 16 bytes give 36.
        return 4 + byteLength * 2;
    }
    
    
    int getTypeId() {
        // The value is reported as bytes.
        return java.sql.Types.BINARY;
    }
    
    
    /**
     * Get the type name.
     */
    
    String getTypeName() {
        return "BUILTIN.UUID";
    }
    
    
    /**
     * Get the value as a Jdbc Object, a byte array.
     */
    
    Object getObject(Session session, PackedColumn value)
    throws SQLException {
        return value.getBytes(this, getByteLength(value));
    }
    
    
    /**
     * Return the name of the java class used to map this value.
     */
    
    String getClassName()
    throws SQLException {
        // "[B" is the JVM class name of byte[], the type getObject returns.
        return "[B";
    }
    
    
    /**
     * Get the value as Bytes
     */
    
    byte[] getBytes(PackedColumn value)
    throws SQLException {
        return value.getBytes(this, getByteLength(value));
    }
    
    
    /**
     * Get the value as a String.
     */
    
    String getString(PackedColumn value)
    throws SQLException {
        // The text is formatted from the declared byte length.
        return value.getFormattedHex(this, getByteLength(value));
    }
    
    
    /**
     * Get the value as a Stream.
     */
    
    InputStream getBinaryStream(Session session, PackedColumn value)
    throws SQLException {
        // Streams exactly the declared byte length.
        return value.openStream(session, this, getByteLength(value), 1);
    }
    
    
    /**
     * Get the value as a float.
     */
    
    float getFloat(PackedColumn value)
    throws SQLException {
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
     * Get the value as a BigDecimal.
     */
    
    BigDecimal getBigDecimal(PackedColumn value)
    throws SQLException {
        throw wrapException(false, SqlErrors.fromCode(-22006));
    }
    
    /**
     * Gets this column data as a BigDecimal object with the given
     * scale.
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
     * A UUID is not case sensitive.
     */
    
    boolean isCaseSensitive() {
        return false;
    }
    
    
    /**
     * A UUID is not signed.
     */
    
    boolean isSigned() {
        return false;
    }
    
    
    /**
     * Set the value from an array of bytes.
     */
    
    void setBytes(Session session, PackedColumn value, byte[] arg)
    throws SQLException {
        value.setUuidBytes( this, byteLength, arg );
    }
    
    
    /**
     * Set the value from a Java String.
     */
    
    void setString(Session session, PackedColumn value, String arg)
    throws SQLException {
        value.setUuidString( this, byteLength, arg );
    }
    
    
    /**
     * Set the value from a Binary Stream.
     */
    
    void setBinaryStream(Session session, PackedColumn value, InputStream arg, int length)
    throws SQLException {
        int count = value.setStreamChecked( this, byteLength,
                                                  arg, length, 3 );
        if ( count >= 0 )
            recordLength( value, count );
    }
    
    
    /**
     * Set the value from a Binary Stream reading to the end
     * of the stream.
     */
    
    void setBinaryStreamNoLength(Session session, PackedColumn value, InputStream arg)
    throws SQLException {
        int count = value.setStream( this, byteLength, arg, 3 );
        if ( count >= 0 )
            recordLength( value, count );
    }
    
    
    /**
     * Get the byte length of the UUID data.
     */
    
    private int getByteLength(PackedColumn value)
    throws SQLException {
        // Ignores value: every row has the same declared byte length.
        return byteLength;
    }
}
// EOF
