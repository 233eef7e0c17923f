/*
 * Maps a fixed-size binary column between JDBC calls and a packed row buffer. Reads return the raw
 * bytes, a hex string or a stream over the column's bytes, and writes accept bytes, hex text or a
 * stream. Each call hands the byte work to PackedColumn together with the declared length read
 * from the column descriptor. Floating-point and decimal getters are refused with error -22006.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class BinaryColumn extends ColumnMeta {
    /**
     * Declared byte count of the column, taken from the descriptor word at offset + 2; it sizes
     * reads, writes, the display width and the type name.
     */
    private int length;
    
    BinaryColumn(IntMap data, int dataPos, int offset, int fieldCount,
            boolean nullable, int index) throws SQLException {
        super(data, dataPos, offset, fieldCount, nullable, index);
        assert fieldCount >= 2 && fieldCount >= 3 && fieldCount >= 1;
        this.length = data.getInt(offset + 1 + 1);
    }
    
    protected int getDataLength() {
        // The column takes its declared length plus one byte in the row data.
        return length + 1;
    }

    private int readLength(PackedColumn data) throws SQLException {
        return length;
    }
   
    private void recordLength(PackedColumn data, int len) throws SQLException {
   }

    int getDisplaySize() {
        // Each byte is shown as two hex digits, the form getString returns, so BINARY(8) displays
        // 16 characters.
        return 2 * length;
    }

    int getTypeId() {
        return Types.BINARY;
    }

    String getTypeName() {
        return "BINARY(" + length + ")";
    }
        
    Object getObject(Session s, PackedColumn data) throws SQLException {
        return data.getBytes(this, readLength(data));
    }
    
    String getClassName() throws SQLException {
        return "[B";
    }
    
    byte[] getBytes(PackedColumn data) throws SQLException {
        return data.getBytes(this, readLength(data));
    }

    String getString(PackedColumn data) throws SQLException {
        return data.getHexString(this, readLength(data));
    }
    
    InputStream getBinaryStream(Session s, PackedColumn data) throws SQLException {
        return data.openStream(s, this, readLength(data), 1);
    }
    
    float getFloat(PackedColumn data) throws SQLException {
        // Binary data has no numeric reading; these four getters all raise -22006 through
        // wrapException.
        throw wrapException(false, SqlErrors.createError(-22006));
    }
    
    double getDouble(PackedColumn data) throws SQLException {
        throw wrapException(false, SqlErrors.createError(-22006));
    }
    
    BigDecimal getBigDecimal(PackedColumn data) throws SQLException {
        throw wrapException(false, SqlErrors.createError(-22006));
    }
    
    BigDecimal getScaledBigDecimal(PackedColumn data, int scale) throws SQLException {
        throw wrapException(false, SqlErrors.createError(-22006));
    }

    boolean isCaseSensitive() {
        return false;
    }

    boolean isSigned() {
        return false;
    }
 
    /**
     * A null array is still passed to setBytes; recordLength follows only for a non-null value.
     */
    void setBytes(Session s, PackedColumn data, byte[] bytes) throws SQLException {
        data.setBytes(this, length, bytes);
        if (bytes != null) {
            recordLength(data, bytes.length);
        }
    }    
    
    void setString(Session s, PackedColumn data, String value) throws SQLException {
        data.setHexString(this, length, value);
        if (value != null) {
            // Hex text carries two characters per byte, so the byte count is half the ASCII
            // length: "0AFF" gives 4 >> 1 = 2.
            recordLength(data, SqlErrors.asciiBytes(value).length >> 1);
        }
    }

    void setBinaryStream(Session s, PackedColumn data, InputStream in, int streamLength) throws SQLException {
        int count = data.setStreamChecked(this, length, in, streamLength, 3);
        // A negative count from the stream copy passes no length on; only counts of zero or more
        // are recorded.
        if (count >= 0) {
            recordLength(data, count);
        }
    }

    void setBinaryStreamNoLength(Session s, PackedColumn data, InputStream in) throws SQLException {
        int count = data.setStream(this, length, in, 3);
        if (count >= 0) {
            recordLength(data, count);
        }
    }

}
