package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Subclass of FixedCharacterType for the NATIONAL CHARACTER VARYING datatype.
 */

class NationalVarcharType extends FixedCharacterType
{
    
    /** This field contains the maximum length of the data. */
    
    protected int maxLength;
    
    
    /**
     * Constructor reading column meta information from a
     * map.
     */
    
    NationalVarcharType(IntMap data, int dataPos, int offset,
                        int fieldCount, boolean nullable, int index)
    throws SQLException {
        super( data, dataPos, offset, fieldCount, nullable,
               index, false );
        
        // Declared maximum length in characters, read from the data entry two after offset.
        maxLength = data.getInt(offset + 1 + 1);
        relocatable = true;
    }
    
    
    /**
     * Scale is always 1.
     */
    
    int getScale() {
        return 1;
    }
    
    
    int getPrecision() {
        // Reports the byte capacity from getDataLength, not maxLength.
        return getDataLength();
    }
    
    
    /**
     * Maximum data length: one leading byte plus four bytes per character.
     */
    
    protected int getDataLength() {
        // With maxLength 10 this is 1 + 40 = 41.
        return 1 + maxLength * 4;
    }
    
    
    /**
     * The total data length we can get directly from the row.
     */
    
    protected int getRowDataLength(PackedColumn value) {
        // The row int two after variableIndex marks the end of the data; subtracting the start
        // offset gives its length.
        return value.getRowInt(variableIndex + 1 + 1) -
               getDataOffset(value);
    }
    
    
    /**
     * Does nothing for this type.
     */
    
    protected void recordLength(PackedColumn value, int length)
    throws SQLException {
        /* Do nothing */
    }
    
    
    /**
     * Get the type name.
     */
    
    String getTypeName() {
        return "NATIONAL CHARACTER VARYING(" + maxLength + ")";
    }
    
    
    /**
     * Get length of on disk data.
     */
    
    protected int charLength(PackedColumn value)
    throws SQLException {
        // The length is read after the leading byte, across the rest of the row data.
        return
        value.readIntField(getDataOffset(value) + 1,
                           getRowDataLength(value) - 1);
    }
    
    
    /**
     * Get the type ID.
     */
    
    int getTypeId() {
        return java.sql.Types.NVARCHAR;
    }
    
    
    /**
     * Return value converted to String.
     */
    
    String getString(PackedColumn value)
    throws SQLException {
        return value.getStringRange(this,
                                    getDataOffset(value),
                                    getRowDataLength(value));
    }
    
    
    /**
     * Return the name of the java class used to map this value.
     */
    
    String getClassName()
    throws SQLException {
        return "java.lang.String";
    }
    
    
    /**
     * Get the value as a Jdbc Object
     */
    
    Object getObject(Session session, PackedColumn value)
    throws SQLException {
        return getString(value);
    }
    
    /**
     * Returns the maximum length of the data.
     */
    
    int getDisplaySize() {
        // Returns the declared maximum length rather than a type code.
        return maxLength;
    }
    
    
    /**
     * Gets an InputStream whose contents are AscII characters in the database.
     */
    
    InputStream getAsciiStream(Session session, PackedColumn value)
    throws SQLException {
        return value.openRangeStream(session, this,
                                    getDataOffset(value), getRowDataLength(value));
    }
    
    
    /**
     * Gets an InputStream whose contents are Unicode in the database.
     */
    
    InputStream getUnicodeStream(Session session, PackedColumn value)
    throws SQLException {
        return value.openUnicodeRangeStream(session, this,
                                    getDataOffset(value), getRowDataLength(value));
    }
    
    
    /**
     * Returns this column as a clob reader.
     */
    
    Reader getCharacterStream(Session session, PackedColumn value) throws SQLException {
        return value.openCharReader( session, this,
                                     getDataOffset(value), getRowDataLength(value) );
    }
    
    
    /**
     * Set the value from a Java String.
     */
    
    void setString(Session session, PackedColumn value, String arg)
    throws SQLException {
        // The string is padded against maxLength, written from the data offset.
        value.setStringPadded(this, getDataOffset(value), maxLength, arg);
    }
}
// EOF
