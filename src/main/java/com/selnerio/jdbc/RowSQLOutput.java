/*
 * Writes the attributes of one structured value in order, serving as the JDBC SQLOutput stream, by
 * passing each typed write to the next ColumnMeta in the array together with the shared row data.
 * Unlike RowSQLInput, the position is this writer's own index field, starting at zero, so a new
 * writer always begins at the first column. Each write checks the bound, takes the column at index
 * and advances index before the setter runs, then rewraps any column error with the column name.
 * Callers must write one value per column, in column order.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLOutput;
import java.sql.Time;
import java.sql.Timestamp;

class RowSQLOutput implements SQLOutput {

    /**
     * Target columns in write order; their length bounds how many writes succeed.
     */
    protected ColumnMeta[] columns;
    /**
     * Row data every setter writes into; all the writes for one structured value go into this same
     * object.
     */
    protected PackedColumn data;
    /**
     * Next column to write, 0-based. After n writes, successful or failed, it equals n.
     */
    protected int index;

    RowSQLOutput(final ColumnMeta[] columns, final PackedColumn data) {
        this.columns = columns;
        this.data = data;
        this.index = 0;
    }

    /**
     * Rejects a write once all columns are used, with error -22097. It runs before the increment,
     * so the bound error leaves index unchanged and carries no column name. With 2 columns, a
     * third write throws and index stays 2.
     */
    private final void checkIndex() throws java.sql.SQLException {
        if (index >= columns.length) {
            throw SqlErrors.newException(-22097);
        }
    }

    public void writeArray(final Array array) throws java.sql.SQLException {
        checkIndex();
        try {
            // Post-increment moves index before setArray runs, so a failed write still consumes
            // its column. That is why the catch names columns[index - 1], the column that failed,
            // and every write below follows the same order.
            columns[index++].setArray(data, array);
        } catch (final SQLException sqle) {
            // Rebuilds the package's SQLException with an "On attribute <name>: " prefix, keeping
            // state, code, position and length, in the same form RowSQLInput uses.
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /**
     * Stream, LOB, byte-array, string, date/time and setObjectValue setters take a leading null
     * argument. setArray, setRef, setUrl, setBigDecimal and the primitive setters take only the
     * row data.
     */
    public void writeAsciiStream(final InputStream stream)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setAsciiStream(null, data, stream);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeBigDecimal(final BigDecimal val)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setBigDecimal(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /**
     * SQLOutput supplies no length with a stream, so the setter variant without a length parameter
     * is used here, as in writeCharacterStream below.
     */
    public void writeBinaryStream(final InputStream stream)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setBinaryStreamNoLength(null, data,
                            stream);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeBlob(final Blob blob) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setBlob(null, data, blob);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeBoolean(final boolean val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setBoolean(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeByte(final byte val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setByte(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeBytes(final byte[] bytes) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setBytes(null, data, bytes);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeCharacterStream(final Reader stream)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setCharacterStreamNoLength(null,
                            data, stream);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeClob(final Clob clob) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setClob(null, data, clob);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /**
     * Date, time and timestamp setters get no Calendar, since SQLOutput passes none.
     */
    public void writeDate(final Date date) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setDate(null, data, date);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeDouble(final double val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setDouble(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeFloat(final float val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setFloat(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeInt(final int val) throws java.sql.SQLException {
        checkIndex();
        try {
            // An int goes through setIntAsLong, while RowSQLInput reads it back through getInt, so
            // the two directions use different column methods for the same Java type.
            columns[index++].setIntAsLong(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeLong(final long val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setLong(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeObject(final SQLData object) throws java.sql.SQLException {
        checkIndex();
        try {
            // A nested SQLData value goes to setObjectValue, which receives the same row data as
            // the enclosing write.
            columns[index++].setObjectValue(null, data, object);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeRef(final Ref ref) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setRef(data, ref);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeShort(final short val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setShort(data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /**
     * writeNString below delegates here, so it consumes one column exactly as a plain string does.
     */
    public void writeString(final String val) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setString(null, data, val);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /**
     * A Struct takes the same setObjectValue path as an SQLData value in writeObject, so one
     * column method receives both kinds of structured value.
     */
    public void writeStruct(final java.sql.Struct struct)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setObjectValue(null, data, struct);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeTime(final Time time) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setTime(null, data, time);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeTimestamp(final Timestamp timestamp)
                    throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setTimestamp(null, data, timestamp);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public void writeURL(final java.net.URL url) throws java.sql.SQLException {
        checkIndex();
        try {
            columns[index++].setUrl(data, url);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + columns[index - 1].getName() + ": "
                            + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    /** A national string attribute is written like any other string attribute. */
    public void writeNString(final String val) throws java.sql.SQLException {
        writeString(val);
    }

    /** An NClob is a Clob and is written as one. */
    public void writeNClob(final java.sql.NClob clob) throws java.sql.SQLException {
        // Delegating keeps the bounds check and the index advance in writeClob, so this counts as
        // exactly one column write.
        writeClob(clob);
    }

    /**
     * This method and writeSQLXML throw -22000 naming the method before any bounds check. They
     * never advance index, so the column they would have filled stays next in line.
     */
    public void writeRowId(final java.sql.RowId rowId) throws java.sql.SQLException {
        throw SqlErrors.newException(-22000, "SQLOutput.writeRowId");
    }

    public void writeSQLXML(final java.sql.SQLXML xml) throws java.sql.SQLException {
        throw SqlErrors.newException(-22000, "SQLOutput.writeSQLXML");
    }

}
