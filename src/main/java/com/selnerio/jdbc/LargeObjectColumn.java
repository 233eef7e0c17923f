package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A BLOB, CLOB or NCLOB column (type codes 37, 38 and 41). The row holds a 12-byte locator and a
 * length field: in the new protocol the flag and length come first and the locator 9 bytes on, in
 * the old protocol the locator comes first and the length field follows its 12 bytes. The data
 * itself is read and written with separate LOB requests.
 */
class LargeObjectColumn extends LobValue {

    LargeObjectColumn(IntMap data, int dataPos, int offset, int fieldCount,
                      boolean nullable, int index, int lobType) {
        super(data, dataPos, offset, fieldCount, nullable, index, lobType);
        // The length field is a flag byte and an 8-byte binary integer, placed as described above.
        lobHelper = new IntegerType(9) {
            int getDataOffset(PackedColumn pc) {
                return LargeObjectColumn.this.getDataOffset(pc) + (pc.isNewProtocol() ? 0 : 12);
            }
        };
        // Packed rows take the value's end from the row offsets, as the LOB writers' relocateData
        // calls need: a small value goes inline (flag byte and bytes), a large one as the locator.
        relocatable = data.usesInlineData();
    }

    /** The span up to the next row offset when relocatable, else the fixed length. */
    int getRowDataLength(PackedColumn row) {
        if (!relocatable)
            return getDataLength();
        return row.getRowInt(variableIndex + 1 + 1) - getDataOffset(row);
    }

    /** The offset of the 12-byte locator within the row. */
    int getPosition(PackedColumn pc) {
        return getDataOffset(pc) + (pc.isNewProtocol() ? 9 : 0);
    }

    /** Binary data, sent inline when small and otherwise as a LOB. */
    void setBinaryStreamWithLength(Session session, PackedColumn pc, InputStream stream, long length)
        throws SQLException {
        pc.writeBinaryLob(session, this, stream, length);
    }

    /**
     * ASCII data, a byte a character; for type 3 each byte is widened to three (00 00 b), the whole
     * triples that writeLob sends for it. A negative length (unknown) stays negative.
     */
    void setAsciiStreamWithLength(Session session, PackedColumn pc, InputStream stream, long length)
        throws SQLException {
        if (lobType == 3 && stream != null) {
            stream = new DecodingInputStream(stream, length, 1, 3);
            length *= 3;
        }
        pc.writeLob(session, this, stream, length);
    }

    /**
     * Unicode data, two bytes a character, recoded to one byte a character, or three for type 3,
     * as FixedCharacterType.setUnicodeStream does.
     */
    void setUnicodeStreamWithLength(Session session, PackedColumn pc, InputStream stream, long length)
        throws SQLException {
        int unit = (lobType == 3 ? 3 : 1);
        if (stream != null) {
            stream = new DecodingInputStream(stream, length, 2, unit);
            length = (length < 0 ? -1 : length / 2 * unit);
        }
        pc.writeLob(session, this, stream, length);
    }

    /**
     * Each char becomes one byte, or three for type 3; a negative length (unknown) stays negative.
     */
    void setCharacterStreamWithLength(Session session, PackedColumn pc, Reader reader, long length)
        throws SQLException {
        if (reader == null) {
            pc.setNull(this);
            return;
        }
        int unit = (lobType == 3 ? 3 : 1);
        pc.writeLob(session, this, new ReaderInputStream(reader, unit, session), length * unit);
    }

    /** A binary LOB is read through a stream over its locator; NULL gives null. */
    InputStream getBinaryStream(Session session, PackedColumn pc) throws SQLException {
        if (lobType != 0) {
            throw wrapException(false, ErrorFactory.createSimpleException(-22006));
        }
        return pc.createLobStream(session, this, lobHelper.getLobLength(pc), false);
    }

    InputStream getAsciiStream(Session session, PackedColumn pc) throws SQLException {
        AbstractClob clob = getClobLocator(session, pc);
        return clob == null ? null : clob.getAsciiStream();
    }

    Reader getCharacterStream(Session session, PackedColumn pc) throws SQLException {
        AbstractClob clob = getClobLocator(session, pc);
        return clob == null ? null : clob.getCharacterStream();
    }
}
