/*
 * Reads the attributes of one structured row in order, serving as the JDBC SQLInput stream, by
 * handing each typed read to the attribute column at a cursor. The cursor is the StructColumn's
 * currentAttribute field, not a field of this reader. The constructor resets it to zero, each read
 * uses the attribute at the cursor against the row data and then moves it on by one, and wasNull
 * looks back at the attribute just read. Callers must read attributes in declaration order, one
 * call per attribute, and must not interleave two readers over the same row.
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
import java.sql.SQLInput;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Holds no position of its own: any other code that changes row.currentAttribute moves this reader
 * too.
 */
class RowSQLInput implements SQLInput {

    /**
     * Supplies the attribute columns and the shared cursor; its attributes array fixes both the
     * order and the number of readable attributes.
     */
    protected StructColumn             row;
    /**
     * Row data passed unchanged to every attribute getter, which extracts its own attribute from
     * it.
     */
    protected PackedColumn             data;
    /**
     * Raw map used only by readObject, which passes it on to getObjectWithMap; no other read looks
     * at it.
     */
    protected java.util.Map typeMap;

    RowSQLInput(final StructColumn row, final PackedColumn data,
                final java.util.Map typeMap) {
        this.row = row;
        this.data = data;
        this.typeMap = typeMap;
        // Resets the shared cursor so reading starts at the first attribute, even if an earlier
        // reader left the same row part-way through.
        row.currentAttribute = 0;
    }

    /**
     * Rejects a read past the last attribute with error -22097. Every read calls it before its try
     * block, so this error gets no attribute-name prefix and no cursor increment. With 3
     * attributes, a fourth read throws and the cursor stays at 3.
     */
    private final void checkIndex() throws java.sql.SQLException {
        if (row.currentAttribute >= row.attributes.length) {
            throw SqlErrors.newException(-22097);
        }
    }

    /**
     * Steps shared by every typed read below: the getter sees the attribute at the cursor. On
     * failure the catch rebuilds the package's SQLException as "On attribute <name>: <message>",
     * keeping state, code, position and length. The finally then advances the cursor whether the
     * read returned or threw, so a failed attribute is still consumed and the next call moves on
     * to the following one.
     */
    public Array readArray() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getArray(data);
        } catch (final SQLException sqle) {
            // The catch runs before the finally, so getName here still names the attribute that
            // failed rather than the next one.
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            // Advancing in finally keeps the cursor in step with the caller's sequence of calls
            // even after an exception.
            row.currentAttribute++;
        }
    }

    public InputStream readAsciiStream() throws java.sql.SQLException {
        checkIndex();
        try {
            // The stream, binary and LOB getters take a null session first here. The scalar
            // getters take only the row data.
            return row.attributes[row.currentAttribute].getAsciiStream(null,
                            data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public BigDecimal readBigDecimal() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getBigDecimal(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public InputStream readBinaryStream() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getBinaryStream(null,
                            data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * Like the stream getters, the LOB getters pass a null first argument ahead of the row data.
     */
    public Blob readBlob() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getBlob(null, data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * A primitive result cannot carry SQL NULL, so a caller that needs to tell NULL apart calls
     * wasNull straight after this and the other primitive reads.
     */
    public boolean readBoolean() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getBoolean(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public byte readByte() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getByte(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * Takes only the row data, unlike readBinaryStream, which also passes a leading null for the
     * same kind of content.
     */
    public byte[] readBytes() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getBytes(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public Reader readCharacterStream() throws java.sql.SQLException {
        checkIndex();
        try {
            // readCharacterStream goes through the column's getCharacterStream, a Reader.
            // readClob below uses getClobLocator instead. The two calls are not interchangeable.
            return row.attributes[row.currentAttribute].getCharacterStream(null, data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public Clob readClob() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute]
                            .getClobLocator(null, data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public Date readDate() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getDate(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public double readDouble() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getDouble(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public float readFloat() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getFloat(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public int readInt() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getInt(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public long readLong() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getLong(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * The only read that uses typeMap. It goes to getObjectWithMap with a null first argument and
     * the row data, so building a mapped type is left to the column; the cursor still advances by
     * exactly one.
     */
    public Object readObject() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute]
                            .getObjectWithMap(null, data, typeMap);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public Ref readRef() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getRef(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public short readShort() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getShort(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * readNString below routes through here, so both calls advance the cursor by exactly one
     * attribute.
     */
    public String readString() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getString(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * Time, timestamp and date reads pass only the row data, because SQLInput offers no Calendar
     * variant; any zone handling lies inside the column getter.
     */
    public Time readTime() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getTime(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    public Timestamp readTimestamp() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getTimestamp(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /**
     * Reports on the attribute read last (cursor minus one) and never moves the cursor, so it may
     * be called repeatedly. Before any read the cursor is 0, and it returns false without touching
     * the row. Because failed reads also advance the cursor, after a failed read it reports on the
     * attribute that failed.
     */
    public boolean wasNull() throws java.sql.SQLException {
        if (row.currentAttribute == 0) {
            return false;
        }
        // Unlike the reads, this path has no finally: an error from isNullValue leaves the cursor
        // where it was, and the message names the attribute at cursor minus one.
        try {
            return row.attributes[row.currentAttribute - 1]
                            .isNullValue(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute - 1].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        }
    }

    public java.net.URL readURL() throws java.sql.SQLException {
        checkIndex();
        try {
            return row.attributes[row.currentAttribute].getUrl(data);
        } catch (final SQLException sqle) {
            throw new SQLException("On attribute "
                            + row.attributes[row.currentAttribute].getName()
                            + ": " + sqle.getMessage(), sqle.getSQLState(),
                            sqle.getErrorCode(), sqle.getErrorPosition(),
                            sqle.getErrorLength());
        } finally {
            row.currentAttribute++;
        }
    }

    /** A national string attribute reads like any other string attribute. */
    public String readNString() throws java.sql.SQLException {
        return readString();
    }

    /**
     * This and the next two reads throw -22000 naming the method, before any bounds check. They
     * neither consume an attribute nor advance the cursor, so the attribute they would have read
     * stays next in line.
     */
    public java.sql.NClob readNClob() throws java.sql.SQLException {
        throw SqlErrors.newException(-22000, "SQLInput.readNClob");
    }

    public java.sql.SQLXML readSQLXML() throws java.sql.SQLException {
        throw SqlErrors.newException(-22000, "SQLInput.readSQLXML");
    }

    public java.sql.RowId readRowId() throws java.sql.SQLException {
        throw SqlErrors.newException(-22000, "SQLInput.readRowId");
    }

}
