/*
 * Reads and writes typed column values in a row payload at pos plus a column's data offset,
 * resizing variable columns through relocateData before their bytes are written. A first byte of
 * -1 marks NULL (setNull writes it, isNull tests it and records wasNull), while string, binary and
 * LOB data instead begin with the flag byte from getNullFlag. Decimal, interval and temporal
 * values share a packed form built by writeExponent and readExponent: a 12-bit biased exponent,
 * the first digit in a nibble, two digits per following byte, every bit inverted for negatives,
 * and the byte 0x80 for zero. Large values are sent in chunks by writeLobCounted through a buffer
 * taken from the connection, while nextCallback walks entries of the map with a cursor kept
 * between calls and reset by firstCallback.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Keeps two fields of its own, the padded flag behind isWritable and the cursor used by the
 * callback scan; payload, pos, base and connection are inherited from IntMap.
 */
class PackedColumn extends IntMap {
    /**
     * Size of the flag byte that precedes string, binary and stream data; readers add it to skip
     * that byte, and writers count it in the length passed to relocateData.
     */
    final int lengthSize = 1;
    /**
     * Set by the four-argument constructor, setPadded, initWithFlag and copyState, and reported by
     * isWritable; no encoding in this class depends on it.
     */
    private boolean padded;
    /**
     * Copied in chunks by setUnicodeString and read one byte at a time by padSpaces at index (i -
     * dataLen) % 3; since its length is a multiple of three, each chunk copy starts a new triple
     * at pattern index 0.
     */
    private static final byte[] padPattern = {0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0,
                32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32,
                0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0,
                0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32, 0, 0, 32}; //multiples of 3
    /**
     * Entry i holds 10 raised to the power i, for i from 0 to 45.
     */
    static final double [] powersOfTen = new double [] {
        1.0e+0, 1.0e+1, 1.0e+2, 1.0e+3, 1.0e+4, 1.0e+5, 1.0e+6, 1.0e+7, 1.0e+8, 1.0e+9,
        1.0e+10, 1.0e+11, 1.0e+12, 1.0e+13, 1.0e+14, 1.0e+15, 1.0e+16, 1.0e+17, 1.0e+18, 1.0e+19,
        1.0e+20, 1.0e+21, 1.0e+22, 1.0e+23, 1.0e+24, 1.0e+25, 1.0e+26, 1.0e+27, 1.0e+28, 1.0e+29,
        1.0e+30, 1.0e+31, 1.0e+32, 1.0e+33, 1.0e+34, 1.0e+35, 1.0e+36, 1.0e+37, 1.0e+38, 1.0e+39,
        1.0e+40, 1.0e+41, 1.0e+42, 1.0e+43, 1.0e+44, 1.0e+45
    };
    /* Separators expected between the parts of an interval, indexed by report type - 12 */
    private static final char[][] separators = {
        { '-', '-' },
        { ':', ':', '.' },
        { '-', '-', ' ', ':', ':', '.' },
        { },
        { },
        { },
        { },
        { },
        { '.' },
        { '-' },
        { ' ' },
        { ' ', ':' },
        { ' ', ':', ':', '.' },
        { ':' },
        { ':', ':', '.' },
        { ':', '.'}
    };
    /**
     * Cursor over the entry area, starting at offset 0 and spanning (getInt(1) - getInt(2)) * 4;
     * scanFor and advanceCursor move it forward as entries are consumed.
     */
    private IntMapCursor rowRange;

    /**
     * Binds to an existing buffer at the given row base; padded keeps its default of false.
     */
    PackedColumn(MimBuf buf, int rowBase) {
        super(buf, rowBase);
    }

    /**
     * Passes conn, rowBase and size on to IntMap and records padded, which isWritable later
     * reports.
     */
    PackedColumn(Connection conn, int rowBase, int size, boolean padded) {
        super(conn, rowBase, size);
        this.padded = padded;
    }

    PackedColumn(MimBuf buf) {
        super(buf);
    }

    protected void copyFrom(MimBuf src) {
        super.copyFrom(src);
    }

    void setPadded(boolean padded) {
        this.padded = padded;
    }

    /**
     * Rebinds an existing map to another row base and sets padded in the same step, so a reused
     * instance does not carry the flag of its previous binding.
     */
    protected void initWithFlag(int rowBase, boolean padded) {
        super.setRowBase(rowBase);
        this.padded = padded;
    }

    /**
     * Copies that map's position through copyPosition, together with its padded flag.
     */
    protected void copyState(PackedColumn that) {
        super.copyPosition(that);
        this.padded = that.padded;
    }

    /**
     * Rows of a padded value may be written and their variable columns resized.
     */
    boolean isWritable() {
        return padded;
    }

    /**
     * A map over this buffer whose row 1 is row rowNumber of this map. A given alias is rebound
     * instead of making a new map.
     */
    IntMap openSubMap(IntMap alias, int rowNumber) {
        IntMap map = obtainMap(alias, 1);
        // Rows sit 4 units apart from base, so rowNumber 3 puts the new map's base at base + 8;
        // pos is then reset to that start.
        map.base = base + (rowNumber - 1) * 4;
        map.pos = map.base;
        return map;
    }

    void setNull(ColumnMeta col) {
        int dst = pos + col.getDataOffset(this);
        int len = col.getScale();

        // The column is sized to its full scale before the fill, so all scale bytes from dst
        // become -1; isNull only tests the first of them.
        col.relocateData(this, len);
        Arrays.fill(getPayload(), dst, dst+len, (byte) -1);
    }

    String readString(ColumnMeta col, int dataOffset, int scale, int bytesPerChar) {
        // Takes scale * 2 chars from the connection's pool and returns them in the finally block,
        // even when decoding throws.
        char [] tmp = connection.allocator.allocateChars(scale * 2);
        try {
            int readCount = readChars(tmp, col, dataOffset, scale, bytesPerChar);

            // -1 from readChars marks NULL, which keeps it apart from an empty value of 0 chars.
            if (readCount == -1) {
                return null;
            } else {
                return new String(tmp, 0, readCount);
            }
        } finally {
            connection.allocator.releaseChars(tmp);
        }
    }

    int readChars(char [] tmp, ColumnMeta col, int dataOffset, int scale, int bytesPerChar) {
        // A NULL returns -1 before anything is decoded; isNull also records the wasNull state for
        // the column.
        if (isNull(col, dataOffset)) {
            return -1;
        }

        int readCount;

        // With one byte per char, exactly scale bytes after the flag are decoded and scale is the
        // count; otherwise decodeWide reads scale * bytesPerChar bytes, bounded by tmp.length, and
        // its result is the number of chars produced. Example: scale 4 with bytesPerChar 3 reads
        // 12 bytes.
        if (bytesPerChar == 1) {
            SqlErrors.decodeSingleByte(tmp, 0, getPayload(), this.pos + dataOffset + lengthSize, scale);
            readCount = scale;
        } else {
            readCount = (int) (SqlErrors.decodeWide(tmp, 0, tmp.length, getPayload(), this.pos + dataOffset + lengthSize, this.pos + dataOffset + lengthSize + scale * bytesPerChar));
        }
        return readCount;
    }

    /**
     * Returns null for NULL; otherwise the stream starts at the first data byte past the flag and
     * passes false as its last argument, where the two Unicode variants below pass true.
     */
    InputStream openStream(Session session, ColumnMeta col, int decodeSize, int bytesPerChar) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            return new ColumnInputStream(session, this, this.pos + col.getDataOffset(this) + lengthSize, decodeSize, bytesPerChar, false);
        }
    }

    Reader openReader(ColumnMeta col, int scale, boolean wideChars) throws SQLException {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            // scale counts characters; ColumnReader takes the length in payload bytes.
            return new ColumnReader(null, this, this.pos + col.getDataOffset(this) + lengthSize, scale * (wideChars ? 3 : 1), wideChars ? 3 : 1);
        }
    }

    /**
     * Same layout as openStream with one byte per char and the last argument true;
     * openNationalUnicodeStream differs only by passing 3 bytes per char.
     */
    InputStream openUnicodeStream(Session session, ColumnMeta col, int scale) throws SQLException {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            return new ColumnInputStream(session, this, this.pos + col.getDataOffset(this) + lengthSize, scale, 1, true);
        }
    }

    InputStream openNationalUnicodeStream(Session session, ColumnMeta col, int scale) throws SQLException {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            return new ColumnInputStream(session, this, this.pos + col.getDataOffset(this) + lengthSize, scale, 3, true);
        }
    }

    /** A national column takes whole 3-byte spaces (0 0 32), as padPattern holds them. */
    private void padSpaces(int dst, int dataLen, int count, boolean national) {
        for (int i = dataLen; i < count; i++) {
            // (i - dataLen) % 3 restarts the pattern at index 0 on the first pad byte, so dataLen
            // 4 and count 7 write padPattern[0], [1] and [2]; non-national columns get one space
            // per position.
            getPayload()[dst++] = national ? padPattern[(i - dataLen) % 3] : (byte) ' ';
        }
    }

    private void padZeros(int dst, int dataLen, int count) {
        // Writes count - dataLen zero bytes from dst, and nothing when dataLen is already count or
        // more.
        for (int i = dataLen; i < count; i++) {
            getPayload()[dst++] = 0;
        }
    }

    /**
     * The declared length inLen must not exceed count and must arrive in a single read call (a
     * length of 0 reads nothing); a shorter read raises -22089 with both counts. Fixed character
     * columns are then space-padded up to count, and binary ones zero-padded, except relocatable
     * columns in the new protocol, as in setFixedString. Returns the bytes read, or -1 for NULL.
     */
    int setStreamChecked(ColumnMeta col, int count, InputStream in, int inLen, int remaining) throws SQLException {
        // A null stream becomes a NULL column and returns -1 before any length check.
        if (in == null) {
            setNull(col);
            return -1;
        }
        // The declared length is checked before reading: inLen 12 into count 10 raises
        // DataTruncation with 12 and 10.
        if (inLen > count) {
            throw new DataTruncation(col.index, true, false, inLen, count);
        }
        // Sizing to flag plus inLen happens before dst is taken, so the offset read next already
        // reflects the relocation.
        col.relocateData(this, lengthSize + inLen);

        int dst = this.pos + col.getDataOffset(this);

        // The flag byte comes first, after which dst points at the first data byte, where the read
        // stores its bytes directly into the payload.
        getPayload()[dst++] = getNullFlag();
        int readCount;
        // UnsupportedEncodingIOException is caught ahead of the general IOException, so encoding
        // failures map to -22052 and all other I/O failures to -22046.
        try {
            readCount = inLen == 0 ? 0 : in.read(getPayload(), dst, inLen);
        } catch (UnsupportedEncodingIOException ee) {
            throw SqlErrors.error(-22052);
        } catch (IOException ee) {
            throw SqlErrors.error(-22046);
        }
        if (readCount != inLen || readCount == -1)
            throw SqlErrors.errorWithValues(-22089, String.valueOf((readCount==-1)?0:readCount), String.valueOf(inLen));
        else {
            // next is the byte after the data; padding starts there and runs for count - inLen
            // positions, e.g. count 10 with inLen 6 pads 4 bytes.
            int next = dst + readCount;
            if (isNewProtocol() && col.relocatable) {
                return readCount;
            } else if (col instanceof FixedCharacterType) {
                padSpaces(next, inLen, count, ((FixedCharacterType) col).national);
            } else if (col instanceof BinaryColumn) {
                padZeros(next, inLen, count);
            }
            return readCount;
        }
    }

    int setStream(ColumnMeta col, int count, InputStream in, int inLen) throws SQLException {
        if (in == null) {
            setNull(col);
            return -1;
        }

        // dst is taken before relocateData sizes the column to the full count plus flag; once the
        // real length n is known, the column is sized again to flag plus n.
        int dst = this.pos + col.getDataOffset(this);
        col.relocateData(this, lengthSize + count);
        getPayload()[dst++] = getNullFlag();

        int n = 0, readCount = 0;
        try {
            // Reads repeat until count bytes are stored or read returns -1, each call asking only
            // for the count - n bytes still free, so short reads from the stream add up.
            while (n < count && readCount != -1) {
                readCount = in.read(getPayload(), dst + n, count - n);
                if (readCount != -1) {
                  n += readCount;
                }
            }
        } catch (UnsupportedEncodingIOException ee) {
            throw SqlErrors.error(-22052);
        } catch (IOException ee) {
            throw SqlErrors.error(-22046);
        }
        // The loop only ends with readCount other than -1 when all count bytes were filled without
        // an end-of-stream result, which raises DataTruncation with -1 as the transferred size; a
        // stream of exactly count bytes takes this path as well, since its end is never read.
        if (readCount != -1) {
            throw new DataTruncation(col.index, true, false, count, -1);
        } else {
            col.relocateData(this, lengthSize + n);
            // Relocatable columns in the new protocol keep only n bytes; other fixed character or
            // binary columns are filled out to count, e.g. n 3 of count 8 adds 5 pad bytes.
            if (isNewProtocol() && col.relocatable) {
                return n;
            } else if (col instanceof FixedCharacterType) {
                padSpaces(dst + n, n, count, ((FixedCharacterType) col).national);
            } else if (col instanceof BinaryColumn) {
                padZeros(dst + n, n, count);
            }
            return n;
        }
    }

    LobStream createLobStream(Session session, ColumnMeta col, long inLen, boolean writer) throws SQLException {
        // The locator is 12 bytes; getLobLocator fills it and returns false for NULL, in which
        // case no stream is created.
        byte [] readBuf = new byte[12];

        if (getLobLocator(col, readBuf, 0)) {
            return new LobStream(this.connection, session, session.getStatementId(), col.index, readBuf, inLen, writer);
        } else {
            return null;
        }
    }

    long writeLob(Session session, LobValue col, InputStream in, long inLen) throws SQLException {
        // A negative inLen means the length is unknown, and writeLobCounted then measures the
        // stream through probeLength.
        return (writeLobCounted(session, col, in, new LengthCounter(inLen)));
    }

    long writeLobCounted(Session session, LobValue col, InputStream in, LengthCounter counter) throws SQLException {
        long nToTransfer, totalSent;
        IntMap subMap;

        // A null stream stores NULL and returns -1 before the length is checked.
        if (in == null) {
            setNull(col);
            return -1;
        }

        // An unknown length, a negative remaining count, is measured first; probeLength may hand
        // back a wrapping stream, which must replace in for all further reads.
        if (counter.getRemaining() < 0) {
            in = probeLength(in, counter);
        }
        // The total is checked against the column, the column is sized to its data length, and the
        // flag is written at the LOB helper's offset rather than at the column's own data offset.
        col.checkLength(counter.getRemaining());
        col.relocateData(this, col.getDataLength());
        getPayload()[pos + col.lobHelper.getDataOffset(this)] = getNullFlag();
        totalSent = 0;
        // subMap addresses the current row, is positioned at the column's bytes through
        // getPosition, and is passed to every sendLobWrite call.
        subMap = openSubMap(null, this.currentRowNumber());
        subMap.seekByte(col.getPosition(this));

        // An empty value sends nothing: 12 zero bytes are copied at subMap.pos and 0 is returned
        // without taking a buffer.
        if (counter.getRemaining() == 0) {
            System.arraycopy(zeroBytes, 0, subMap.getPayload(), subMap.pos, 12);
            return 0;
        }

        // One default buffer serves all chunks and is returned in finally, even when a chunk send
        // throws.
        MimBuf buf = connection.takeDefaultBuffer();
        try {
            int nTrailing = 0;
            int nSent = 0;
            // Lob type 4 gets the multi-byte completion step below and 4 bytes of headroom; lob
            // type 3 keeps each chunk a whole number of triples.
            boolean isUnicode = (col.getLobType() == 4);
            boolean wholeTriples = (col.getLobType() == 3);
            // Set on the first chunk to the total still to send, then passed unchanged with every
            // later chunk.
            nToTransfer = -1;

            // Each pass fills one request from the stream and sends it; the loop ends when the
            // counter reaches zero, or after the pass in which the stream ended early and nSent
            // became -1.
            while (counter.getRemaining() > 0 && nSent >= 0) {
                IntMap child = buf.prepareRequest(null);
                if (nSent >= 0) {
                    // The chunk is the smaller of what is left and the request's free space, less
                    // 4 for type 4; e.g. 5000 left with 4096 free gives 4092 for type 4.
                    int maxDataSize =
                        (int) (Math.min(counter.getRemaining(),
                                        (long) child.getFreeSpace() - (isUnicode? 4 : 0)));
                    // Rounds down to a multiple of 3, so 100 becomes 99; sizes of 3 or less are
                    // left alone.
                    if (wholeTriples && maxDataSize > 3) {
                        maxDataSize = maxDataSize / 3 * 3;
                    }
                    // nTrailing is what this chunk actually sends; nSent -1 means the stream ended
                    // before the declared length, which adds warning -22107 carrying the bytes
                    // sent so far and the expected total rather than failing.
                    nTrailing = nSent = child.readFromStream(in, maxDataSize);
                    if (nSent == -1) {
                        session.addWarning(SqlErrors.toWarning(SqlErrors.errorWithValues(-22107, new Long(totalSent).toString(), new Long(totalSent + counter.getRemaining()).toString())));
                    }
                    if (isUnicode) {
                        /* Read the rest of a multi-byte sequence cut at the end of the chunk */
                        int nonZero = 0;
                        int nPadding = 0;
                        // Walks back through readByteAt(-1), readByteAt(-2) and so on until
                        // sequenceLength gives a non-zero length or the bytes read are used up;
                        // nPadding is the negative offset where the walk stopped.
                        while (nSent + nPadding > 0) {
                            nPadding--;
                            nonZero = SqlErrors.sequenceLength(child.readByteAt(nPadding));
                            if (nonZero != 0)break;
                        }
                        // When that sequence reaches past the end, nPadding + nonZero more bytes
                        // are read into the same request: a length 3 found at -1 reads 2 more, and
                        // one found at -3 reads none.
                        if (nPadding + nonZero > 0) {
                            int nExtra = child.readFromStream(in, nPadding + nonZero);
                            nTrailing += nExtra;
                            nSent += nExtra;
                        }
                    }
                }
                // After an early end, the rest of the request, capped by what remains, is
                // zero-filled and sent, so this last chunk is padded with zeros rather than left
                // short.
                if (nSent < 0) {
                    nTrailing = (int)Math.min(counter.getRemaining(), child.getFreeSpace());
                    child.fillBytes((byte) 0, nTrailing);
                }
                if (nToTransfer == -1)
                    nToTransfer = counter.getRemaining();
                // The chunk is sent with the total length, the offset totalSent and its own size;
                // the counter and totalSent then both move by the same nTrailing.
                child.sendLobWrite(session, col.index, subMap, nToTransfer, totalSent, nTrailing, col.getLobType() == 4);
                counter.consume(nTrailing);
                totalSent += nTrailing;
            }
        } finally {
            connection.returnBuffer(buf);
        }

        // Returns the bytes handed to sendLobWrite, zero padding included.
        return totalSent;
    }

    long writeBinaryLob(Session session, LobValue col, InputStream in, long inLen) throws SQLException {
        return (writeBinaryLobCounted(session, col, in, new LengthCounter(inLen)));
    }

    private InputStream probeLength(InputStream in, LengthCounter counter) throws SQLException {
        try {
            // A stream that supports mark is measured by skipping to its end and reset back to the
            // mark, so the same stream comes back with the length set; any other stream is wrapped
            // in ChunkedInputStream, whose total length becomes remaining and which replaces the
            // stream.
            if (in.markSupported()) {
                in.mark(Integer.MAX_VALUE);
                counter.setRemaining(in.skip(Long.MAX_VALUE));
                in.reset();
            } else {
                ChunkedInputStream cis = new ChunkedInputStream(in);
                counter.setRemaining(cis.getTotalLength());
                in = cis;
            }
        } catch (IOException ee) {
            // Any I/O failure while measuring becomes -22077 carrying the exception's message.
            throw SqlErrors.errorWithValue(-22077, ee.getMessage());
        }
        return in;
    }

    long writeBinaryLobCounted(Session session, LobValue col, InputStream in, LengthCounter counter) throws SQLException {
        // -1 is returned for NULL and for the inline path; only the chunked path returns a byte
        // count.
        long result = -1;

        if (in == null) {
            setNull(col);
        } else {
            if (counter.getRemaining() < 0) {
                in = probeLength(in, counter);
            }
            col.checkLength(counter.getRemaining());
            long totalSent = 0;

            // Values shorter than both the payload's remaining space and 10000 bytes are written
            // inline into the row; e.g. 500 bytes with 2000 free go inline, while 20000 bytes go
            // to writeLobCounted.
            if (counter.getRemaining() < getRemainingSpace() && counter.getRemaining() < 10000) {
                int maxLen, nSent;
                PackedColumn updateCol;
                maxLen = counter.getRemainingAsInt();
                // The column is sized to the flag plus the whole length, then a batch map over
                // this one is moved to the column's data offset with setIntPos(4, ...) and given
                // the byte 1 ahead of the data.
                col.relocateData(this, lengthSize + maxLen);
                updateCol = obtainBatch(null, this);
                updateCol.setIntPos(4, col.getDataOffset(updateCol));
                updateCol.writeByte((byte) 1);
                // cursor marks where the data starts, so checkWriteLength later sees exactly the
                // bytes written.
                int cursor = updateCol.pos;
                // Reads until maxLen bytes are stored; if the stream ends first, the missing bytes
                // are zero-filled, warning -22107 is added with the bytes read and the expected
                // total, and the loop stops.
                while (maxLen > 0) {
                    nSent = updateCol.readFromStream(in, maxLen);
                    if (nSent == -1) {
                        updateCol.fillBytes((byte) 0, maxLen);
                        session.addWarning(SqlErrors.toWarning(SqlErrors.errorWithValues(-22107, new Long(totalSent).toString(), new Long(totalSent+counter.getRemaining()).toString())));
                        maxLen = 0;
                    } else {
                        counter.consume(nSent);
                        totalSent += nSent;
                        maxLen -= nSent;
                    }
                }
                result = -1;
                // Checks the written span, from cursor up to the batch map's current position.
                col.checkWriteLength(updateCol.getPayload(), cursor, updateCol.pos - cursor);
            } else {
                result = writeLobCounted(session, col, in, counter);
            }
        }
        return result;
    }


    boolean getLobLocator(ColumnMeta col, byte[] data, int offset) {
        // In the new protocol the NULL marker is at the data offset and the 12-byte locator starts
        // 9 bytes later; in the old one the locator comes first and the marker tested is the byte
        // right after it, at offset 12. NULL returns false and copies nothing.
        if (isNewProtocol()) {
            if (isNull(col, col.getDataOffset(this))) {
                return false;
            }
            copyOut(pos + col.getDataOffset(this) + 9, 12, data, offset);
        } else {
            if (isNull(col, col.getDataOffset(this) + 12)) {
                return false;
            }
            copyOut(pos + col.getDataOffset(this), 12, data, offset);
        }
        return true;
    }

    int setFixedString(ColumnMeta col, int scale, String src) throws SQLException {
        // Stays -1 for NULL; otherwise it becomes the number of chars written.
        int nSent=-1;

        if (src == null) {
            setNull(col);
        } else if (src.length() > scale) {
            // Length is measured in chars against scale before anything is written, so a longer
            // string leaves the column untouched.
            throw SqlErrors.error(-22048);
        } else {
            int dst = this.pos + col.getDataOffset(this);
            nSent = src.length();
            // Sized to the flag plus nSent bytes, and the padding below starts nSent bytes after
            // the flag, so each char takes one byte.
            col.relocateData(this, lengthSize + nSent);

            getPayload()[dst++] = getNullFlag();

            char [] tmp = connection.allocator.allocateChars(nSent);
            try {
                src.getChars(0, nSent, tmp, 0);
                SqlErrors.encodeSingleByte(getPayload(), dst, tmp, 0, nSent);
            } finally {
                connection.allocator.releaseChars(tmp);
            }

            // Old-protocol or non-relocatable columns are space-filled up to scale: scale 5 with
            // "ab" stores the flag, a, b and three spaces.
            if (!isNewProtocol() || !col.relocatable) {
                int next = dst + nSent;
                Arrays.fill(getPayload(), next, next + (scale - nSent), (byte) ' ');
            }
        }
        return nSent;
    }

    /**
     * Reserves 3 bytes per char after the flag, so count 10 reserves 31 bytes. If encodeWide
     * reports the string does not fit, -22048 is raised. nSent is the bytes used, flag included,
     * divided by 3. As in setFixedString, only the old protocol or a non-relocatable column gets
     * the rest of the reservation filled from padPattern, in chunks no longer than the pattern.
     */
    int setUnicodeString(ColumnMeta col, int count, String src) throws SQLException {
        int nSent = -1;

        if (src == null) {
            setNull(col);
        } else {
            int dst = this.pos + col.getDataOffset(this);
            int dstFirst = dst;
            // dstLast is the end of the full reservation, the flag plus 3 bytes per char of count;
            // encodeWide must finish before it.
            int dstLast = dstFirst + lengthSize + 3*count;

            // Sized first for 3 bytes per char of the string or of count, whichever is shorter,
            // and shrunk below when fewer chars fit.
            col.relocateData(this, lengthSize + 3 * Math.min(count, src.length()));

            getPayload()[dst++] = getNullFlag();
            int length = src.length();
            char[] tmp = connection.allocator.allocateChars(length);
            try {
                src.getChars(0, length, tmp, 0);

                int nSpace = SqlErrors.encodeWide(getPayload(), dst, dstLast, tmp, 0, length);

                if (nSpace < 0) {
                    throw SqlErrors.error(-22048);
                }
                dst += nSpace;
                // e.g. 4 chars that encode in 8 bytes give dst - dstFirst of 9, so nSent is 3 and
                // the column is re-sized to 1 + 9 bytes.
                nSent = (dst - dstFirst)/3;
                if (nSent < src.length()) {
                    col.relocateData(this, lengthSize + nSent * 3);
                }
            } finally {
                connection.allocator.releaseChars(tmp);
            }
            int cnt;
            while( dst < dstLast && (!isNewProtocol() || !col.relocatable) ) {
                cnt = dstLast - dst;
                if (cnt > padPattern.length) {
                    cnt = padPattern.length;
                }
                System.arraycopy(padPattern, 0, getPayload(), dst, cnt);
                dst += cnt;
            }
        }
        return nSent;
    }

    byte [] getBytes(ColumnMeta col, int length) {
        // Returns null for NULL; otherwise a new array holding the length bytes that follow the
        // flag, with length supplied by the caller.
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            byte[] result = new byte[length];
            int src = this.pos + col.getDataOffset(this) + lengthSize;
            System.arraycopy(getPayload(), src, result, 0, length);
            return result;
        }
    }

    String getDecimal(ColumnMeta col, int precision, int scale) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        }

        // Decimal values have no flag byte: src points at the first header byte, and that byte
        // alone being 0x80 (-128) means zero.
        int src = this.pos + col.getDataOffset(this);

        // Zero is formatted from scale alone: -2 gives "0", -1 gives "0." and scale 3 gives
        // "0.000".
        if (getPayload()[src] == -128) {
            if (scale == -2) {
                return "0";
            } else if (scale == -1) {
                return "0.";
            } else {
                return  new StringBuffer().append("0.").append(SqlErrors.repeat('0', scale)).toString();
            }
        }

        // Positive headers keep the top bit set and negative ones are inverted, so a positive
        // signed byte means negative; flipBits XORs each digit byte back for negatives.
        boolean negative = getPayload()[src] > 0;
        int exponent = readExponent(src);
        int flipBits = negative?0xFF:0x00;
        StringBuffer out = new StringBuffer(precision + 8);
        int nLeading = 0;
        int nDigit;
        int nFracDigits;

       // Scale -2 prints only the exponent integer digits, truncated; scale -1 prints precision
       // digits in d.ddd form with an E exponent added later; a fixed scale prints the integer
       // part and exactly scale fraction digits, led by 1 - exponent zeros when the value is below
       // one.
       if (scale == -2) {
            if (exponent <= 0)  return "0";
            else {
                nLeading = 0;
                nFracDigits = -1;
                nDigit = exponent;
            }
        } else if (scale == -1){
            nLeading = 0;
            nFracDigits = 1;
            nDigit = precision;
        } else if (exponent > 0) {
            nLeading = 0;
            nFracDigits = exponent;
            nDigit = nFracDigits + scale;
        } else {
            nLeading = 1-exponent;
            nFracDigits = 1;
            nDigit = 1 + scale;
        }

        if (negative) {
            out.append('-');
        }

        // Moves to the second header byte, whose low nibble holds the first digit; after it each
        // byte yields its high nibble and then its low nibble.
        src += 1;

        boolean odd = true;
        char c;
        int trailingZeros = 0;
        while( nDigit > 0 ) {
          // nFracDigits counts down to the point and reaches 0 after the integer digits: exponent
          // 3 with scale 2 prints digits 12345 as 123.45, and exponent -1 with scale 2 prints
          // 0.045 as 0.04, cut without rounding.
          if (( nFracDigits -- ) == 0) {
              out.append('.');
              trailingZeros = 0;
          }

          // Leading zeros come first, then stored digits until precision runs out, then zeros for
          // positions past the stored precision.
          if (( -- nLeading ) >= 0) {
              c = '0';
          } else if (( -- precision ) < 0) {
              c = '0';
          } else {
            if (odd) c = (char) ('0' + ((flipBits ^ getPayload()[src++]) & 0x0F) );
            else c = (char) ('0' + (((flipBits ^ getPayload()[src]) >> 4) & 0x0F) );
            odd = !odd;
          }
          out.append(c);
          if (c == '0') {
              trailingZeros++;
          } else {
              trailingZeros = 0;
          }
          nDigit--;
        }

        // For scale -1, zeros after the point are dropped and the exponent is shown as exponent -
        // 1: digits 12300 with exponent 3 and precision 5 give 1.23E2, and digit 5 with exponent 1
        // and precision 1 gives "5.".
        if (scale == -1) {
            if (trailingZeros > 0) {
                out.setLength(out.length() - trailingZeros);
            }
            if (exponent != 1) {
                out.append('E');
                out.append(exponent-1);
            } else if (nFracDigits == 0) {
                out.append('.');
            }
        }
        return out.toString();
    }

    void setDecimalString(DecimalType col, String src) throws SQLException {
        if (src == null) {
            setNull(col);
        } else {
            // Passes the column's maximum length as precision and its fixed size as scale.
            writeDecimal(col.getDataOffset(this), col.index, col.getMaxLength(), col.getFixedSize(), src);
        }
    }

    void writeDecimal(int dstOffset, int col, int prec, int scale, String src) throws SQLException {
        int srcLen = src.length();
        // One extra char holds a 0 terminator, so every scan below stops on it instead of running
        // past the string; the same array later receives the kept digits, written behind the read
        // position.
        char [] tmp = connection.allocator.allocateChars(srcLen + 1);
        try {
            char c;
            int si = 0, di = 0, nDigit = 0, done = 0;
            /* Stays -1 until a decimal point has been seen */
            int nFrac = -1;
            int trailingZeros = 0;
            int exponent = 0;

            src.getChars(0, srcLen, tmp, 0);
            tmp[srcLen] = 0;

            c = tmp[si++];

            // Skips leading blanks and one sign; done is set by any digit, leading zeros included,
            // so "000" still counts as a valid zero.
            while (Character.isSpaceChar(c)) {
              c = tmp[si++];
            }

            boolean sign = (c == '-');

            if (sign || (c == '+')) {
              c = tmp[si++];
            }

            // Leading zeros are dropped, and zeros right after a point only raise nFrac without
            // being kept, so "0.005" keeps just 5 and ends the main loop with nFrac 3.
            while (c == '0') {
              c = tmp[si++];
              done = 1;
            }

            if (c == '.') {
              c = tmp[si++];
              nFrac = 0;
              while (c == '0') {
                c = tmp[si++];
                done = 1;
                nFrac++;
              }
            }

            // Main scan: digits beyond prec are dropped, but dropping a non-zero digit under a
            // fixed scale raises -22039; a second point, or any other character before a digit was
            // seen, raises -22038.
            while (true) {
              if ((c >= '0') && (c <= '9')) {
                if (nDigit < prec) {
                    tmp[di++] = c;
                } else if (scale >= 0 && c != '0') {
                    throw SqlErrors.errorWithPrecision(-22039, src, String.valueOf(prec), String.valueOf(scale));
                }
                done = 1;
                if (nFrac >= 0) nFrac++;
                nDigit++;
                if (c == '0') ++trailingZeros;
                else trailingZeros = 0;
              } else if (c == '.') {
                if (nFrac >= 0) {
                    throw SqlErrors.errorWithValue(-22038, src);
                }
                nFrac = 0;
              } else {
                if (done == 0) {
                    throw SqlErrors.errorWithValue(-22038, src);
                }
                // The exponent takes an optional sign and digits; its magnitude passing 1000000
                // raises -22038 as soon as it happens.
                if ((c == 'E') || (c == 'e')) {
                  if (nDigit == 0 && done == 0) throw SqlErrors.errorWithValue(-22038, src);
                  c = tmp[si++];
                  boolean negE = c == '-';
                  if (negE || (c == '+')) {
                    c = tmp[si++];
                  }
                  while ((c >= '0') && (c <= '9')) {
                    exponent = 10 * exponent + (c - '0');
                    if (exponent > 1000000) {
                      throw SqlErrors.errorWithValue(-22038, src);
                    }
                    c = tmp[si++];
                  }
                  if (negE) exponent = -exponent; /* update exponent, signed */
                }
                // Only the terminator may follow, so trailing text such as "12x" raises -22038.
                if (c != 0) {
                    throw SqlErrors.errorWithValue(-22038, src);
                }
                // A value with no significant digit, such as "0.00", is written as zero.
                if (nDigit == 0) {
                    writeZero(dstOffset, prec);
                    return;
                }
                if (nFrac < 0) nFrac = 0;
                // exponent becomes the count of integer digits: "0012.50" keeps 1250 with nFrac 2,
                // giving 4 - 2 = 2, while "0.005" keeps 5 with nFrac 3, giving -2.
                exponent += nDigit - nFrac;
                // Under a fixed scale, significant fraction digits may not exceed scale and
                // integer digits may not exceed prec - scale; "12.50" with prec 5 and scale 2 has
                // 4 - 1 - 2 = 1 fraction digit and 2 integer digits, and passes.
                if (scale >= 0 && (scale < nDigit - trailingZeros - exponent || exponent > prec - scale)) {
                    throw SqlErrors.errorWithPrecision(-22039, src, String.valueOf(prec), String.valueOf(scale));
                }

                // The stored exponent must stay within -998 to 1000.
                if ((exponent > 1000) || (exponent <= -999)) {
                   throw SqlErrors.errorWithValue(-22038, src);
                }

                int cursor = pos + dstOffset;
                // The encoded value spans 2 header bytes plus prec / 2 digit bytes, the header
                // holding the first digit.
                int endCursor = (cursor + prec / 2 + 2);

                writeExponent(cursor, exponent, sign, tmp[0] - '0');
                cursor += 2;
                // When the number of kept digits is even, the last pair reads this '0' as its low
                // nibble.
                tmp[di] = '0';

                // Negatives store each digit byte inverted and fill the rest with 0xFF, matching
                // the inverted header; positives fill with 0x00. For 12.57 with prec 5 the bytes
                // after the header are 0x25 and 0x70.
                if (sign) {
                    for (int i = 1; i < di; i += 2) {
                        getPayload()[cursor++] = (byte) (~((tmp[i] - '0') << 4 | (tmp[i + 1] - '0')));
                    }
                    while (cursor < endCursor) {
                        getPayload()[cursor++] = (byte) 0xFF;
                    }
                } else {
                    for (int i = 1; i < di; i += 2) {
                        getPayload()[cursor++] = (byte) (((tmp[i] - '0') << 4 | (tmp[i + 1] - '0')));
                    }
                    while (cursor < endCursor) {
                        getPayload()[cursor++] = (byte) 0x00;
                    }
                }
                return;
              }
              c = tmp[si++];
            }
        } finally {
            connection.allocator.releaseChars(tmp);
        }
    }

    void setLongValue(DecimalType col, long digits) throws SQLException {
        writeLongDigits(col.getDataOffset(this), col.index, col.getMaxLength(), col.getFixedSize(), digits);
    }

    void setIntValue(ColumnMeta col, int dataOffset, int len, int value) throws SQLException {
        long digits = 0;
        // 0xFFFFFFFF is the int -1, so the AND leaves value unchanged and widening to long
        // sign-extends it; -5 stays -5.
        digits |= value & 0xFFFFFFFF;
        writeLongValue(col, dataOffset, len, digits);
    }

    void writeLongValue(ColumnMeta col, int dataOffset, int len, long digits) throws SQLException {
        long mask = 0x7F;
        int shift = 0;
        int cursor = this.pos + dataOffset;

        // An odd len has a leading flag byte, and the data width is len & ~1; len 5 stores a flag
        // and 4 data bytes.
        if ((len & 1) != 0) {
            getPayload()[cursor++] = getNullFlag();
        }
        // mask grows to the largest positive value of that width and shift to the bit offset of
        // its top byte: width 4 gives mask 0x7FFFFFFF and shift 24.
        for (int j = 1; j < (len & ~1); j++) {
            mask = (mask << 8) | 0xFF;
            shift += 8;
        }

        // Positives may have no bits above mask and negatives no cleared bits there, else -22047;
        // in width 2, 32767 passes and 32768 fails.
        if ((digits >= 0 && (digits & ~mask) != 0) || digits < 0 && ((~digits) & ~mask) != 0) {
            throw SqlErrors.error(-22047);
        }

        // The top byte has its sign bit inverted, and each later byte comes from shifting digits
        // left 8 and reading the same top position: 300 in width 2 becomes 81 2C, and -2 becomes
        // 7F FE.
        getPayload()[cursor] = (byte) ((((digits >> shift) & 0xFF) ^ 0x80));
        for (int j = (len & ~1); j > 1; j--) {
            digits <<= 8;
            getPayload()[++cursor] = (byte) ((digits >> shift) & 0xFF);
        }
    }

    void writeLongDigits(int dataOffset, int col, int prec, int scale, long digits) throws SQLException {
        int nDigit = 0, cursor, cursorCap;

        // Zero has its own header through writeZero.
        if (digits == 0) {
            writeZero(dataOffset, prec);
        } else {
            byte [] tmp = connection.allocator.allocateBytes(25);
            long v = digits;
            cursor = this.pos + dataOffset;
            boolean sign = digits < 0;
            if (!sign) v = -v;
            tmp[0] = 0;
            /* Digits are taken from the negated value so Long.MIN_VALUE cannot overflow */
            while (v < 0) {
                nDigit++;
                // tmp[1] gets the units digit and tmp[nDigit] the leading one; 1234 fills tmp[1]
                // to tmp[4] with 4, 3, 2, 1, while tmp[0] stays 0 as a pad.
                tmp[nDigit] = (byte) (-(v % 10));
                v /= 10;
            }
            // Under a fixed scale the integer digits must fit in prec - scale, else -22047.
            if (scale >= 0 && nDigit > prec - scale) {
                throw SqlErrors.error(-22047);
            } else {
                // The header carries exponent nDigit and the leading digit; prec drops by one for
                // that digit and by two per byte below, each byte pairing tmp[nDigit + 1] high
                // with tmp[nDigit] low, walking down. For 1234 the bytes are 0x23 and 0x40, the
                // last using the pad tmp[0].
                writeExponent(cursor, nDigit, sign, tmp[nDigit]);
                cursor += 2;
                cursorCap = cursor + prec / 2;
                --prec;
                if (sign) {
                    while (nDigit > 1 && prec > 0) {
                        nDigit -= 2;
                        // When only one digit of precision is left, the lower digit of the pair is
                        // cleared, so nothing past prec is stored.
                        if (prec == 1) {
                            tmp[nDigit] = 0;
                        }
                        getPayload()[cursor++] = (byte) (~(tmp[nDigit] | (tmp[nDigit + 1] << 4)));
                        prec -= 2;
                    }
                    // Bytes up to prec / 2 past the header are filled, 0xFF for negatives and 0x00
                    // otherwise.
                    while (cursor < cursorCap) {
                        getPayload()[cursor++] = (byte) 0xFF;
                    }
                } else {
                    while (nDigit > 1 && prec > 0) {
                        nDigit -= 2;
                        if (prec == 1) {
                            tmp[nDigit] = 0;
                        }
                        getPayload()[cursor++] = (byte) (tmp[nDigit] | (tmp[nDigit + 1] << 4));
                        prec -= 2;
                    }
                    while (cursor < cursorCap) {
                        getPayload()[cursor++] = (byte) 0x00;
                    }
                }
            }
            connection.allocator.releaseBytes(tmp);
        }
    }

    long getLongValue(ColumnMeta col, int bufLen) throws SQLException {
        int cursor, exponent;
        boolean negative;
        int flipBits;

        long limit, limitDiv;
        long result;

        // NULL and zero both return 0; callers tell them apart through the wasNull state isNull
        // records.
        if (isNull(col, col.getDataOffset(this))) {
            return 0;
        }

        cursor = this.pos + col.getDataOffset(this);

        if (getPayload()[cursor] == -128) {
            return 0;
        }

        negative = getPayload()[cursor] > 0;

        flipBits = negative?0xFF:0x00;
        // The value is built as a negative number toward limit, so Long.MIN_VALUE fits for
        // negatives, and positives stay within -Long.MAX_VALUE before the final negation.
        limit = negative ? Long.MIN_VALUE : -Long.MAX_VALUE;

        limitDiv = limit / 10;

        exponent = readExponent(cursor);

        result = 0;
        boolean trunc = false;

        cursor++;

        // bufLen counts digits, not bytes: each pass reads a low nibble and then the next byte's
        // high nibble, advancing i twice. Digits join the integer while exponent is positive;
        // later non-zero digits only mark truncation.
        for (int i = 0; i < bufLen; i++) {
            int digit = (getPayload()[cursor++] ^ flipBits) & 0x0F;
            if (exponent > 0) {
                // Overflow is checked before each step: a result below limit / 10 cannot be
                // multiplied, and one below limit + digit cannot take the digit; either raises
                // -22047.
                if (result < limitDiv) throw SqlErrors.error(-22047);
                result *= 10;
                --exponent;
                if (result < limit + digit) {
                    throw SqlErrors.error(-22047);
                }
                result -= digit;
            } else if (digit > 0) {
                trunc = true;
            }
            if (++i >= bufLen) break;
            digit = ((getPayload()[cursor] ^ flipBits) >> 4) & 0x0F;
            if (exponent > 0) {
                if (result < limitDiv) {
                    throw SqlErrors.error(-22047);
                }
                result *= 10;
                --exponent;
                if (result < limit + digit) {
                    throw SqlErrors.error(-22047);
                }
                result -= digit;
            } else if (digit > 0) {
                trunc = true;
            }
        }
        // Reading 123.45 here gives 123, plus warning -22040 when the column has a warnings
        // holder.
        if (trunc && col.warnings != null) {
            col.warnings.addWarning(SqlErrors.toWarning(SqlErrors.error(-22040)));
        }
        // Positions not stored still count as integer places: digit 5 with exponent 3 becomes 500.
        while (exponent > 0) {
            --exponent;
            if (result < limitDiv) throw SqlErrors.error(-22047);
            result *= 10;
        }
        return negative ? result : -result;
    }

    /**
     * sizeCode is the field width in bytes, 2 to 5. An odd width starts with a flag byte, which
     * sizeCode & 1 skips. The first data byte has its sign bit inverted, so a clear top bit means
     * negative and the value is sign-extended. Width 4 examples: -1 is 7F FF FF FF, and 1 is 80 00
     * 00 01.
     */
    int getIntValue(int offset, int sizeCode) throws SQLException {
        assert( sizeCode == 2 || sizeCode == 3 || sizeCode == 4 || sizeCode == 5 );
        int cursor = this.pos + offset + (sizeCode & 1);
        int carrier = ((getPayload()[cursor] & 0x80) == 0) ? -1 : 0;
        int result = (carrier << 7) | (getPayload()[cursor] & 0x7F);
        for (int i = (sizeCode & ~1); i > 1; i--) {
            result = (result << 8) | (getPayload()[++cursor] & 0xFF);
        }
        return result;
    }

    /**
     * Same layout as getIntValue widened to long, also accepting widths 8 and 9; width 8 reads the
     * sign-adjusted first byte and 7 more.
     */
    long getLongBits(int offset, int sizeCode) throws SQLException {
      assert( sizeCode == 2 || sizeCode == 3 || sizeCode == 4 || sizeCode == 5 || sizeCode == 8 || sizeCode == 9 );
        int cursor = this.pos + offset + (sizeCode & 1);
        long carrier = ((getPayload()[cursor] & 0x80) == 0) ? 0xFFFFFFFFFFFFFFFFL : 0L;
        long result = (carrier << 7) | (getPayload()[cursor] & 0x7F);
        for (int i = (sizeCode & ~1); i > 1; i--) {
            result = (result << 8) | (getPayload()[++cursor] & 0xFF);
        }
        return result;
    }

    double getDoubleValue(ColumnMeta col, int prec) throws SQLException {
        int cursor, exponent;
        boolean negative;
        int digit;
        int flipBits;

        long limitHigh;
        long limitDiv;
        long mantissa;
        long remainder, divisor;
        int roundDigit; /* Carry of the bits shifted out, used to round */
        long binaryExponent;
        int maxDigits = 0, nRead = 0;
        boolean overFlow;

        if (isNull(col, col.getDataOffset(this))) {
            return 0;
        }

        cursor = this.pos + col.getDataOffset(this);

        if (getPayload()[cursor] == -128) {
            return 0;
        }

        negative = getPayload()[cursor] > 0;

        flipBits = (negative == true ? 0xFF : 0x00);
        // At most 19 digits are read, fewer when prec is smaller; positions beyond them count as
        // 0.
        if (prec <= 19) {
            maxDigits = prec;
        } else {
            maxDigits = 19;
        }

        exponent = readExponent(cursor);

        // mantissa is halved whenever it exceeds limitHigh, so mantissa * 10 + 9 still fits a
        // long. The value is tracked as (mantissa + remainder / divisor) times 2 to the power
        // binaryExponent - 1023.
        limitHigh = 922337203685477570L;
        limitDiv = 92233720368547658L;
        cursor += 1;
        // roundDigit carries low bits dropped by halving: when adding a dropped bit makes it 2,
        // the value is bumped by one before the shift and roundDigit falls back to 0.
        roundDigit = 1;
        binaryExponent = 1023;
        mantissa = 0;
        remainder = 0;
        divisor = 1;
        overFlow = false;

        nRead = 0;
        // Integer positions: each multiplies mantissa by 10 and adds the next digit, halving first
        // while it is too large; once halving has happened, overFlow stops further digits being
        // read.
        while (exponent > 0) {
            digit = 0;
            if (nRead < maxDigits && !overFlow) {
                if ((nRead & 1) == 0) {
                    digit = (getPayload()[cursor++] ^ flipBits) & 0x0F;
                } else {
                    digit = ((getPayload()[cursor] ^ flipBits) >> 4) & 0x0F;
                }
                ++nRead;
            }
            while (mantissa > limitHigh) {
                overFlow = true;
                roundDigit += (mantissa & 1L);
                if (roundDigit > 1) {
                    mantissa += 1;
                    roundDigit -= 2;
                }
                mantissa >>= 1;
                ++binaryExponent;
            }
            mantissa = (mantissa * 10L) + digit;
            --exponent;
        }

        // For a value below one, divisor takes a factor of 10 per leading zero position, halving
        // and lowering binaryExponent when it grows too large.
        while (exponent < 0) {
            while (divisor > limitHigh) {
                roundDigit += (divisor & 1L);
                if (roundDigit > 1) {
                    divisor += 1;
                    roundDigit -= 2;
                }
                divisor >>= 1;
                --binaryExponent;
            }
            divisor *= 10;
            ++exponent;
        }

        // Fraction phase: each new digit joins remainder / divisor; once divisor is large it is
        // halved while mantissa is doubled and takes a 1 bit whenever remainder covers the halved
        // divisor, until mantissa has a bit at 52 or above. For 5, mantissa is shifted 50 times
        // and binaryExponent ends at 973.
        while ((mantissa & 0xFFF0000000000000L) == 0) {
            digit = 0;
            if (nRead < maxDigits && !overFlow) {
                if ((nRead & 1) == 0) {
                  digit = (getPayload()[cursor++] ^ flipBits) & 0x0F;
                } else {
                  digit = ((getPayload()[cursor] ^ flipBits) >> 4) & 0x0F;
                }
                ++nRead;
            }
            while (divisor > limitHigh && ((mantissa & 0xFFF0000000000000L) == 0)) {
                roundDigit += (divisor & 1L);
                if (roundDigit > 1) {
                    divisor += 1;
                    roundDigit -= 2;
                }
                divisor >>= 1;
                mantissa <<= 1;
                --binaryExponent;
                if (remainder >= divisor) {
                    mantissa |= 1L;
                    remainder -= divisor;
                }
            }
            // When mantissa has just reached exactly bit 52, a remainder above half the divisor
            // rounds it up by one.
            if ((mantissa & 0xFFF0000000000000L) == 0x0010000000000000L) {
                if (remainder * 2L > divisor) {
                    mantissa += 1L;
                }
            }
            remainder = 10 * remainder + digit;
            divisor *= 10;
        }

        long p;
        // Adds the index of the top set bit, turning binaryExponent into the biased exponent: 5 <<
        // 50 has its top bit at 52, so 973 becomes 1025, which with fraction bits 0.25 encodes
        // 1.25 x 2^2 = 5.
        for (p = (mantissa >> 1); p > 0; p >>= 1) {
            ++binaryExponent;
        }
        // Mantissas wider than 53 bits are halved, with the same roundDigit carry, until bit 52 is
        // the highest one.
        while ((mantissa & 0xFFE0000000000000L) != 0) {
            roundDigit += (mantissa & 1L);
            if (roundDigit > 1) {
                mantissa += 1;
                roundDigit -= 2;
            }
            mantissa >>= 1;
        }

        // Shifts a short mantissa up so its leading bit sits at 52, where the fraction mask below
        // drops it as the implicit one.
        if ( mantissa != 0 && binaryExponent > 0) {
            while ((mantissa & 0xFFF0000000000000L) == 0) mantissa <<= 1;
        }
        // A negative biased exponent becomes a subnormal: the mantissa is shifted right 1 -
        // binaryExponent places and exponent 0 is stored.
        if ( binaryExponent < 0 ) {
            mantissa >>= (int) (-(binaryExponent-1));
            binaryExponent = 0;
        }
        // Sign bit, 11 exponent bits and the low 52 mantissa bits are packed in IEEE 754 double
        // layout.
        long dec = (negative ? 0x8000000000000000L : 0)
                | ((binaryExponent << 52) & 0x7FF0000000000000L)
                | ((mantissa) & 0x000FFFFFFFFFFFFFL);
        double r = Double.longBitsToDouble(dec);

        /* Did we overflow? */
        if (binaryExponent > 2046) {
            r = negative?Double.NEGATIVE_INFINITY:Double.POSITIVE_INFINITY;
        }
        return r;
    }

    private void writeZero(int dstOffset, int prec) {
        int dst = pos + dstOffset;
        // Zero is the single header byte 0x80 followed by prec / 2 + 1 zero bytes, the same 2 +
        // prec / 2 bytes a non-zero value of that precision takes; prec 5 writes 4 bytes.
        getPayload()[dst++] = (byte) 0x80;
        for (int i = 0; i <= prec / 2; i++) {
            getPayload()[dst++] = 0;
        }
    }

    private void writeExponent(int dst, int exponent, boolean sign, int digit) {
        // The exponent is biased by 3072 into 12 bits: the high 8 go into the first byte and the
        // low 4 into the second byte's high nibble beside the first digit. Exponent 2 with digit 1
        // gives C0 21, and a negative value inverts both to 3F DE.
        int header = exponent + 3072;

        if (sign) {
            getPayload()[dst] = (byte) ~(header >> 4);
            getPayload()[dst + 1] = (byte) ~((header << 4) | digit);
        } else {
            getPayload()[dst] = (byte) (header >> 4);
            getPayload()[dst + 1] = (byte) ((header << 4) | digit);
        }
    }

    private int readExponent(int src) {
        int result = ((getPayload()[src] & 0xFF) << 4) | ((getPayload()[src + 1] & 0xF0) >> 4);
        // Positive headers within writeDecimal's exponent range are at least 0x800, so a smaller
        // value is an inverted negative header, restored by XOR with 0xFFF: 3F DE reads 0x3FD,
        // becomes 0xC02 and gives 2.
        if (result < 0x800) {
            result ^= 0xFFF;
        }
        return result - 3072;
    }

    boolean isNull(ColumnMeta col, int dataOffset) {
        // -1 (0xFF) in the first byte is the NULL marker setNull writes; the result is also stored
        // as wasNull when the column has a warnings holder.
        boolean wasNull = (getPayload()[this.pos + dataOffset] == -1);
        if (col.warnings != null) {
            col.warnings.setWasNull(wasNull);
        }
        return wasNull;
    }

    /**
     * Only the byte -64 reads as true; NULL and every other byte read as false, and NULL is
     * recorded as wasNull.
     */
    protected boolean isTrueValue(ColumnMeta col) {
        if (col.warnings != null) {
            col.warnings.setWasNull(getPayload()[this.pos + col.getDataOffset(this)] == -1);
        }
        return getPayload()[this.pos + col.getDataOffset(this)] == -64;
    }

    /**
     * True is stored as -64 and false as -128, the same byte as a decimal zero.
     */
    protected void setBoolean(ColumnMeta col, boolean isPositive) {
        getPayload()[this.pos + col.getDataOffset(this)] = isPositive?(byte)-64:(byte)-128;
    }

    public char [] readTemporalChars(char [] target, DateTypeBase col, int exponent, int precision, int reportType) throws SQLException {
        int dataSize;
        int maxSize;
        int si, di, k;

        if (isNull(col, col.getDataOffset(this))) {
            return null;
        }
        di = 0;
        maxSize = 0;
        // The report type fixes the digit layout: 12 gives 8 positions, 13 gives 6 plus 9 fraction
        // positions and 14 gives 14 plus 9. target must hold dataSize + maxSize chars; any other
        // type raises -22046.
        switch(reportType) {
            case 12:dataSize = 8;break;
            case 13:dataSize = 6;maxSize = 9;break;
            case 14:dataSize = 14;maxSize = 9;break;

            default:throw SqlErrors.error(-22046);
        }

        k = pos + col.getDataOffset(this);

        // target receives digit values 0 to 9, not characters; a zero value, header 0x80, leaves
        // every position 0.
        if (getPayload()[k] != -128) {

            int nRead;

            // nRead is the stored exponent, the number of integer digits; the dataSize - nRead
            // positions before them are zero-filled, one fewer for servers below version 40 when
            // nRead is negative. dataSize 6 with nRead 4 writes two zeros first.
            nRead = readExponent(k);
            k += 1;
            si = 1;
            if (this.connection.getServerVersion() < 40 && nRead < 0) {
                while (di < dataSize - nRead - 1) {
                    target[di++]=0;
                }
                precision = exponent - (dataSize - nRead - 1);
            } else {
                while (di < dataSize - nRead) {
                    target[di++]=0;
                }
                precision = exponent - (dataSize - nRead);
            }
            // precision now counts the stored digits to copy. Digit si comes from the low nibble
            // of byte si / 2 for odd si and the high nibble for even si, so si 1 is the header's
            // first digit.
            while (si <= precision) {
                byte b = getPayload()[k + (si / 2)];
                if ((si % 2) == 0) {
                    target[di++] = (char) ((b >> 4) & 0x0F);
                } else {
                    target[di++] = (char) (b & 0x0F);
                }
                si++;
            }
        }
        // Whatever is left up to dataSize + maxSize is zeroed.
        while (di < dataSize + maxSize) {
            target[di++] = 0;
        }
        return target;
    }

    void setTemporal(DateTypeBase col, int precision, int maxSize, int reportType, char [] tmp) throws SQLException {
        // tmp[0] and tmp[1] are the start and end indices of the digit chars inside tmp itself, so
        // prec is their count; more than precision raises -22046.
        int prec = tmp[1] - tmp[0];

        if (prec > precision) {
            throw SqlErrors.error(-22046);
        }

        int si;
        // si stops on the first non-zero digit; an all-zero run stores a zero value.
        for (si = tmp[0]; si < tmp[0]+prec && tmp[si] == '0'; si++);
        if (si == tmp[0] + prec) {
            writeZero(col.getDataOffset(this), precision);
        } else {
            // The exponent is the digit count less maxSize and less the leading zeros: "00123456"
            // with maxSize 0 gives 8 - 0 - 2 = 6, with '1' placed in the header.
            int exp = prec - maxSize - (si - tmp[0]);
            int cursor = pos + col.getDataOffset(this);
            writeExponent(cursor, exp, false, (byte) (tmp[si] - '0'));
            cursor += 2;
            int endCursor = (cursor + precision / 2);
            // The digits after the first fill whole bytes. An odd last digit goes into a high
            // nibble, and the remaining bytes up to precision/2 are zero.
            for (; (si - tmp[0] + 2) < prec; si += 2) {
                getPayload()[cursor++] = (byte) (((tmp[si + 1] - '0') << 4) | (tmp[si + 2] - '0'));
            }
            if ((si - tmp[0] + 1) < prec) {
                getPayload()[cursor++] = (byte) ((tmp[si + 1] - '0') << 4);
            }
            while (cursor < endCursor) {
                getPayload()[cursor++] = (byte) 0x00;
            }
        }
    }

    public String formatInterval(ColumnMeta col, int precision, int maxSize, int reportType) throws SQLException{
        int si, exp;
        long res;
        boolean negative;
        int flipBits;
        String fractionalDigits = "";
        String result = "";

        int src;

        if (isNull(col, col.getDataOffset(this))) {
            return null;
        }
        src = this.pos + col.getDataOffset(this);
        // exp is the count of integer digits; the sign test and flipBits work as in getDecimal.
        exp = readExponent(src);

        negative = getPayload()[src] > 0;
        flipBits = negative?0xFF:0x00;
        res = 0;
        si = 1;

        // A zero value gives res 0 and a fraction of maxSize zeros for the types that show one.
        if (getPayload()[src] == -128) {
            fractionalDigits = SqlErrors.repeat('0', maxSize);
        } else {
            src += 1;
            // The exp integer digits, read from the header's nibble on, form res; for a value
            // below one this loop does nothing and res stays 0.
            for (;si <= exp; si++) {
                byte b = (byte) (getPayload()[src + (si / 2)] ^ flipBits);
                res *= 10;
                if ((si % 2) == 0) {
                    res += (byte) ((b >> 4) & 0x0F);
                } else {
                    res += (byte) (b & 0x0F);
                }
            }

            // For a value below one, -exp zeros start the fraction; stored digits then follow
            // until position exp + maxSize, so exp -1 with maxSize 3 gives "0" and two stored
            // digits.
            if (exp < 0) {
                fractionalDigits = new StringBuffer().append(fractionalDigits).append(SqlErrors.repeat('0', -exp)).toString();
            }

            while (si <= exp + maxSize) {
                byte b = (byte) (getPayload()[src + (si / 2)] ^ flipBits);
                if ((si % 2) == 0) {
                    fractionalDigits = new StringBuffer().append(fractionalDigits).append((byte) ((b >> 4) & 0x0F)).toString();
                } else {
                    fractionalDigits = new StringBuffer().append(fractionalDigits).append((byte) (b & 0x0F)).toString();
                }
                si++;
            }
        }

        // res counts months for types 15, 16 and 21 and seconds for the others, and each type
        // splits it by 12, 86400, 3600 or 60; types 20, 24, 26 and 27 append the fraction when
        // maxSize is above 0. For type 24, res 93784 gives days 1, hours 2, minutes 3 and seconds
        // 4, the later fields passed through padNumber with width 2.
        switch(reportType) {
            case 15: {
                result = new StringBuffer().append(result).append(res/12L).toString();
                break;
            }
            case 16: {
                result = new StringBuffer().append(result).append(res).toString();
                break;
            }
            case 17: {
                result = new StringBuffer().append(result).append(res/86400L).toString();
                break;
            }
            case 18: {
                result = new StringBuffer().append(result).append(res/3600L).toString();
                break;
            }
            case 19: {
                result = new StringBuffer().append(result).append(res/60L).toString();
                break;
            }
            case 20: {
                result = new StringBuffer().append(result).append(res).toString();
                if (maxSize > 0) result = new StringBuffer().append(result).append(".").append(fractionalDigits).toString();
                break;
            }
            case 21: {
                String tmp = new StringBuffer().append(res/12L).append("-").toString();
                result = new StringBuffer().append(tmp).append(SqlErrors.padNumber(res % 12L, 2)).toString();
                break;
            }
            case 22: {
                long d = res/86400L;
                long h =(res - 86400L * d)/3600L;
                result = new StringBuffer().append(d).append(" ").append(SqlErrors.padNumber(h, 2)).toString();
                break;
            }
            case 23: {
                long d, h, m;
                d = res / 86400L;
                h = (res - 86400L * d)/3600;
                m = (res - 86400L * d - h * 3600L)/60L;
                result = new StringBuffer().append(d).append(" ").append(SqlErrors.padNumber(h, 2)).append(":").append(SqlErrors.padNumber(m, 2)).toString();
                break;
            }
            case 24: {
                long d, h, m;
                d = res / 86400L;
                h = (res - 86400L * d)/3600;
                m = (res - 86400L * d - h * 3600L)/60L;
                result = new StringBuffer().append(d).append(" ").append(SqlErrors.padNumber(h, 2)).append(":").append(SqlErrors.padNumber(m, 2)).append(":").append(SqlErrors.padNumber(res - 86400L * d - h * 3600L - m*60L,2)).toString();
                if (maxSize > 0) result = new StringBuffer().append(result).append(".").append(fractionalDigits).toString();
                break;
            }
            case 25: {
                long h, m;
                h = res / 3600L;
                m = (res - h * 3600L)/60L;
                result = new StringBuffer().append(h).append(":").append(SqlErrors.padNumber(m, 2)).toString();
                break;
            }
            case 26: {
                long h, m;
                h = res / 3600L;
                m = (res - h * 3600L)/60L;
                result = new StringBuffer().append(h).append(":").append(SqlErrors.padNumber(m, 2)).append(":").append(SqlErrors.padNumber(res - h * 3600L - m*60L,2)).toString();
                if (maxSize > 0) result = new StringBuffer().append(result).append(".").append(fractionalDigits).toString();
                break;
            }
            case 27: {
                long m;
                m = res / 60L;
                result = new StringBuffer().append(m).append(":").append(SqlErrors.padNumber(res - m * 60L,2)).toString();
                if (maxSize > 0) result = new StringBuffer().append(result).append(".").append(fractionalDigits).toString();
                break;
            }
            default:throw SqlErrors.error(-22046);
        }

        // The minus sign goes in front of the whole text, since res was built from the re-inverted
        // digits as a magnitude.
        if (negative) result = new StringBuffer().append("-").append(result).toString();
        return result;
    }

    void setIntervalString(ColumnMeta col, int prec, int max, int reportType, String text) throws SQLException {
        int endCursor, si, di, precDigits, maxDigits;
        boolean sign;
        // Indexed by reportType - 11; its entry and max are subtracted from prec to get the digit
        // budget of the leading field, which checkIntervalRange enforces.
        byte [] prefixDigits = new byte[] {0,0,0,0,2,0,5,4,2,0,2,5,5,5,4,4,2};
        long value;

        if (text == null) {
            setNull(col);
            return;
        }

        // Blanks are trimmed, empty text is rejected, and a leading '-' is removed and kept in
        // sign, so the parts parsed below are digit runs only.
        text = text.trim();
        sign = false;
        if (text.length() == 0) {
            throw SqlErrors.conversionError(text, reportType, "Empty string not a recognizable INTERVAL");
        }
        if (text.charAt(0) == '-') {
            sign = true;
            text = text.substring(1);
        }

        String [] segment = splitIntervalParts(reportType, max, text);
        long [] longLongParts = connection.allocator.allocateLongs(4);
        String fraction = "";
        precDigits = prec - prefixDigits[reportType - 11] - max;
        maxDigits = max;

        try {
            // Each type parses the leading part, then the switch parses the rest and folds them
            // into months (types 15, 16, 21) or seconds (all others); type 23 "1 02:03" gives
            // 86400 + 7200 + 180 = 93780.
            longLongParts[0] = Long.parseLong(segment[0]);
            switch(reportType) {
                case 15: {
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 12L;
                    break;
                }
                case 16: {
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0];
                    break;
                }
                case 17: {
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 86400L;
                    break;
                }
                case 18: {
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 3600L;
                    break;
                }
                case 19: {
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 60L;
                    break;
                }
                case 20: {
                    fraction = segment[1];
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, fraction);
                    value = longLongParts[0];
                    break;
                }
                case 21: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 12L + longLongParts[1];
                    break;
                }
                case 22: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 86400L + longLongParts[1] * 3600L;
                    break;
                }
                case 23: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    longLongParts[2] = Long.parseLong(segment[2]);
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 86400L + longLongParts[1] * 3600L + longLongParts[2] * 60L;
                    break;
                }
                case 24: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    longLongParts[2] = Long.parseLong(segment[2]);
                    longLongParts[3] = Long.parseLong(segment[3]);
                    fraction = segment[4];
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, fraction);
                    value = longLongParts[0] * 86400L + longLongParts[1] * 3600L + longLongParts[2]*60L + longLongParts[3];
                    break;
                }
                case 25: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, "");
                    value = longLongParts[0] * 3600L + longLongParts[1] * 60L;
                    break;
                }
                case 26: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    longLongParts[2] = Long.parseLong(segment[2]);
                    fraction = segment[3];
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, fraction);
                    value = longLongParts[0] * 3600L + longLongParts[1]*60L + longLongParts[2];
                    break;
                }
                case 27: {
                    longLongParts[1] = Long.parseLong(segment[1]);
                    fraction = segment[2];
                    checkIntervalRange(reportType, precDigits, maxDigits, longLongParts, fraction);
                    value = longLongParts[0]*60L + longLongParts[1];
                    break;
                }
                default:throw SqlErrors.error(-22006);
            }
        } catch (NumberFormatException e) {
            // A part that is not a valid long, an empty one included, becomes a conversion error
            // naming the text and type.
            throw SqlErrors.conversionError(text, reportType, e.getMessage());
        }

        connection.allocator.releaseLongs(longLongParts);

        byte [] binary = connection.allocator.allocateBytes(25);

        int nTrailingZeros, fi;

        di = nTrailingZeros = 0;
        binary[0] = 0;
        // The max fraction digits are stored starting from the fraction's last character, so
        // binary[1] is the lowest digit, and the integer value's digits follow above them.
        // nTrailingZeros ends as the run of zeros at the top of the fraction and is cleared when
        // there is an integer part.
        if (max > 0) {
            byte [] bytes = SqlErrors.asciiBytes(fraction);
            fi = max;
            while (fi > 0) {
                fi--;
                ++di;
                binary[di] = (byte) (bytes[fi]-'0');
                if (bytes[fi] == '0')
                    nTrailingZeros ++;
                else
                    nTrailingZeros = 0;
            }
        }
        if (value > 0) {
            nTrailingZeros = 0;
            while (value > 0) {
                binary[++di] = (byte) (value % 10);
                value /= 10;
            }
        }
        // More digits than prec raise -22046.
        if (di > prec) {
            throw SqlErrors.error(-22046);
        }
        // si indexes the top non-zero digit: value 0 with fraction "050" and max 3 stores 0, 5, 0,
        // leaving si 2 and exponent -1.
        si = di - nTrailingZeros;
        if (si == 0) {
            writeZero(col.getDataOffset(this), prec);
        } else {
            // exponent is the number of digits above the fraction: "1 02:03:04.5" as type 24 with
            // max 3 stores 93784500, 8 digits, so exponent 5.
            int exponent = si - max;
            int cursor = this.pos + col.getDataOffset(this);
            writeExponent(cursor, exponent, sign, binary[si]);
            cursor += 2;
            endCursor = cursor + prec / 2;

            // Pairs are packed downward as in writeLongDigits with binary[0] = 0 padding the last
            // one, then bytes up to prec / 2 past the header are filled; negatives invert
            // everything.
            if (!sign) {
                while (si > 1) {
                    si -= 2;
                    getPayload()[cursor++] = (byte) (binary[si] | (binary[si + 1] << 4));
                }
                while (cursor < endCursor) {
                    getPayload()[cursor++] = (byte) 0x00;
                }
            } else {
                while (si > 1) {
                    si -= 2;
                    getPayload()[cursor++] = (byte) ~(binary[si] | (binary[si + 1] << 4));
                }
                while (cursor < endCursor) {
                    getPayload()[cursor++] = (byte) 0xFF;
                }
            }
        }
        connection.allocator.releaseBytes(binary);
    }

    /**
     * Splits text into digit runs, each followed by the next separator in separators[reportType -
     * 12]. A missing '.' part becomes max zeros, and a given fraction is right-padded with zeros
     * to max digits. Example for type 24 with max 3: "1 02:03:04.5" gives "1", "02", "03", "04",
     * "500", and "1 02:03:04" gives "000" as the fraction.
     */
    private String [] splitIntervalParts(int reportType, int max, String text) throws SQLException {
        String segment[] = new String[13];
        char [] src = new char[text.length()];
        int si, di, k;
        char requiredSeparator;
        char c;

        si = 0;
        text.getChars(0, text.length(), src, 0);
        k = 0;
        c = 1;
        // A report type without a separators row leaves c at 1, so any text fails with an
        // unexpected character and empty text with a premature end.
        if (reportType - 12 >= 0 &&
            reportType - 12 < separators.length) {

            while (si < src.length && c != 0) {
                // Past the last separator of the row the required separator is 0, so the run just
                // read must end the text.
                if (separators[reportType - 12].length > k) {
                    requiredSeparator = separators[reportType - 12][k];
                } else {
                    requiredSeparator = 0;
                }

                di = 0;
                boolean extendCurrent = false;
                while (si + di < src.length && (src[si + di] >= '0' && src[si + di] <= '9')) {
                    di++; 
                }
                // When a '.' is due but the text has ended, slot k + 1 is preset to max zeros and
                // k later steps over it.
                if ( (requiredSeparator == '.' && (si + di >= src.length)) ) {
                    segment[k + 1] = SqlErrors.repeat('0', max);
                    extendCurrent = true;
                    requiredSeparator = 0;
                }
                if (si + di < src.length && src[si + di] != requiredSeparator) {
                    throw SqlErrors.conversionError(text, reportType, new StringBuffer().append("Unexpected character at position ").append(si+di).toString());
                }
                segment[k] = String.valueOf(src, si, di);

                // c is the separator that preceded this run, so only the run after a '.' is
                // right-padded to max digits.
                if (c == '.') {
                    segment[k] = new StringBuffer().append(segment[k]).append(SqlErrors.repeat('0', max - segment[k].length())).toString();
                }
                // c becomes 0 after the last run, which ends the loop; text ending while c still
                // names a separator, such as "5." for type 20, is reported as a premature end.
                c = requiredSeparator;
                si += di+1;
                k += 1 + ((extendCurrent)?1:0);
            }
        }

        if (si < src.length) {
            throw SqlErrors.conversionError(text, reportType, new StringBuffer().append("Unexpected character at position ").append(si).toString());
        } else if (c != 0) {
            throw SqlErrors.conversionError(text, reportType, new StringBuffer().append("Premature end of ").append(SqlErrors.typeName(reportType)).append(" at position ").append(si-1).toString());
        }
        return segment;
    }

    private void checkIntervalRange(int reportType, int precDigits, int max, long [] p, String segment) throws SQLException {
        long [] maxNums = {
            9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 9999999999L, 99999999999L, 999999999999L
        };

        // The leading part may have at most precDigits digits, from 1 to 12, so precDigits 2
        // allows up to 99. Later parts are capped per type: 11 for type 21's second part, 23 for
        // an hour position and 59 for minute and second positions, each raising -22049.
        if (p[0] > maxNums[precDigits-1]) {
            throw SqlErrors.error(-22049);
        }
        switch(reportType) {
            case 21: {
                if (p[1] > 11) throw SqlErrors.error(-22049);
                break;
            }
            case 22: {
                if (p[1] > 23) throw SqlErrors.error(-22049);
                break;
            }
            case 23: {
                if (p[1] > 23 || p[2] > 59) throw SqlErrors.error(-22049);
                break;
            }
            case 24: {
                if (p[1] > 23 || p[2] > 59 || p[3] > 59) throw SqlErrors.error(-22049);
                break;
            }
            case 25: {
                if (p[1] > 59) throw SqlErrors.error(-22049);
                break;
            }
            case 26: {
                if (p[1] > 59 || p[2] > 59) throw SqlErrors.error(-22049);
                break;
            }
            case 27: {
                if (p[1] > 59) throw SqlErrors.error(-22049);
                break;
            }
        }
    }

    String getHexString(ColumnMeta col, int bufLen) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        }
        int src, bufMax;
        src = this.pos + col.getDataOffset(this) + lengthSize;
        // Two hex characters per byte for bufLen bytes after the flag, high nibble first.
        bufMax = src+bufLen;
        StringBuffer result = new StringBuffer(bufMax*2);
        for (; src < bufMax; src++)
        {
            result.append(SqlErrors.hexHigh(getPayload()[src]));
            result.append(SqlErrors.hexLow(getPayload()[src]));
        }

        return result.toString();
    }

    String getFormattedHex(ColumnMeta col, int bufLen) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        }
        int src, bufMax, i;
        src = this.pos + col.getDataOffset(this) + lengthSize;
        bufMax = src+bufLen;
        StringBuffer result = new StringBuffer(bufMax*2+4);
        i=0;
        while( src < bufMax )
        {
            result.append(SqlErrors.hexHigh(getPayload()[src]));
            result.append(SqlErrors.hexLow(getPayload()[src]));
            // A '-' after bytes 3, 5, 7 and 9 gives the 8-4-4-4-12 grouping of a 16-byte value.
            if ( i==3 || i==5 || i==7 || i==9)
                result.append('-');
            src++;
            i++;
        }

        return result.toString();
    }

    void setBytes(ColumnMeta col, int bufLen, byte [] buf) throws SQLException {
        // Longer input raises DataTruncation with both lengths; shorter input is copied after the
        // flag and, outside relocatable new-protocol columns, zero-filled up to bufLen.
        if (buf == null) {
            setNull(col);
        } else if (buf.length > bufLen) {
            throw new DataTruncation(col.index, true, false, buf.length, bufLen);
        } else {
            int dst = pos + col.getDataOffset(this);
            getPayload()[dst++] = getNullFlag();
            int total = buf.length;
            col.relocateData(this, lengthSize + total);
            System.arraycopy(buf, 0, getPayload(), dst, total);
            if (!isNewProtocol() || !col.relocatable) {
                Arrays.fill(getPayload(), dst + total, dst + bufLen, (byte) 0);
            }
        }
    }

    void setHexString(ColumnMeta col, int bufLen, String src) throws SQLException {
        int actualLen;

        if (src == null) {
            setNull(col);
        } else {
            byte[] tmp = SqlErrors.asciiBytes(src);
            // An odd trailing character is left out of decoding: "ABC" decodes only its first 2
            // characters, giving dataLen 1.
            int dataLen = tmp.length / 2;
            /* Allocate a buffer for the decoded bytes */
            byte [] dstBuf = connection.allocator.allocateBytes(dataLen);
            actualLen = (tmp.length % 2 == 0) ? tmp.length : tmp.length - 1;
            // A negative decodeHex result is the failing position, negated; the pooled buffer is
            // released before each error.
            int hexErr = SqlErrors.decodeHex(dstBuf, 0, tmp, 0, actualLen);
            if (hexErr < 0) {
                connection.allocator.releaseBytes(dstBuf);
                throw SqlErrors.conversionError(src, 34, new StringBuffer().append("Unexpected character at position ").append(-hexErr).toString());
            }
            // The limit is checked in characters, so bufLen 4 accepts up to 8 hex characters.
            if (tmp.length > bufLen * 2) {
                connection.allocator.releaseBytes(dstBuf);
                throw new DataTruncation(col.index, true, false, dataLen, bufLen);
            }

            int dst = this.pos + col.getDataOffset(this);
            getPayload()[dst++] = getNullFlag();
            col.relocateData(this, lengthSize + dataLen);
            System.arraycopy(dstBuf, 0, getPayload(), dst, dataLen);
            dst += dataLen;
            // As in setBytes, zero padding up to bufLen is written only for the old protocol or a
            // non-relocatable column.
            if (!isNewProtocol() || !col.relocatable) {
                for (int i = dataLen; i < bufLen; ++i) {
                    getPayload()[dst++] = 0;
                }
            }
            connection.allocator.releaseBytes(dstBuf);
        }
    }

    void setUuidString(ColumnMeta col, int bufLen, String src) throws SQLException {
        if (src == null) {
            setNull(col);
        } else {
            byte[] tmpArray = SqlErrors.asciiBytes( src );
            int tmp = this.pos + col.getDataOffset(this);
            // The flag is followed by 16 decoded bytes, hence the fixed size of 17.
            getPayload()[tmp++] = getNullFlag();

            col.relocateData( this, 17 );
            int reportedError = -1;
            int index = 0;
            int groupSize = 0;
            int[] groupSizes = {8, 4, 4, 4, 12};
            for( int i = 0; i < groupSizes.length; i++ ) {
                groupSize = groupSizes[i];
                // Each group's hex characters are decoded straight into the payload, and the
                // return value serves as the next write position.
                reportedError = SqlErrors.decodeHex( getPayload(), tmp, tmpArray, index, groupSize );
                if( reportedError < 0 ) {
                    throw SqlErrors.conversionError( src, 8104, new StringBuffer().append("Unexpected character at position ").append( -reportedError ).toString() );
                }
                tmp = reportedError;
                index += groupSize;
                if( groupSizes.length > i+1 ) {
                    // Every group but the last must be followed by byte 45 (ASCII '-'), the layout
                    // getFormattedHex produces.
                    if( index >= tmpArray.length || 45 != tmpArray[ index ] ) {
                        throw SqlErrors.conversionError( src, 8104, new StringBuffer().append("Unexpected character at position ").append( index ).toString() );
                    }
                    index += 1;
                }
            }
            
            // After the 36 characters only bytes 32 (ASCII space) may follow.
            for( ; index < tmpArray.length ; index++ ) {
                if( 32 != tmpArray[ index ] ) {
                    throw SqlErrors.conversionError( src, 8104, new StringBuffer().append("Unexpected character at position ").append( index ).toString() );
                }
            }
        }
    }

    void setUuidBytes(ColumnMeta col, int maxLen, byte [] buf) throws SQLException {
        // Exactly 16 bytes are accepted and the column must allow 16; it is sized to flag plus
        // maxLen and receives the 16 bytes after the flag.
        if (buf == null) {
            setNull(col);
        } else if (buf.length != 16) {
            throw SqlErrors.castError(SqlErrors.toDisplayString(buf, 50), 8104, "Only exactly 16 bytes can be casted");
        } else if (maxLen < 16) {
            throw new DataTruncation(col.index, true, false, buf.length, maxLen);
        } else {
            int dst = this.pos + col.getDataOffset(this);
            getPayload()[dst++] = getNullFlag();
            col.relocateData(this, lengthSize + maxLen);
            System.arraycopy(buf, 0, getPayload(), dst, 16);
        }
    }

    protected long readLongField() {
        // A cursor of 0 from findNextMatch gives 0; otherwise the two ints after the matched entry
        // are joined by combineLong.
        int cursor = findNextMatch(201, 0);
        if (cursor == 0) {
            return 0;
        } else {
            return SqlErrors.combineLong(getInt(cursor + 1), getInt(cursor + 2));
        }
    }

    protected final ColumnDescriptor firstCallback() throws SQLException {
        // Clearing the cursor makes the next scan start again at offset 0.
        rowRange = null;

        return nextCallback();
    }

    protected final ColumnDescriptor nextCallback() throws SQLException {
        ColumnDescriptor result = null;
        int labelLen, partCount, columnScale;

        if (!connection.canPipeline()) {
            return null;
        }

        // rowRange persists between calls, so each call resumes where the previous one stopped;
        // firstCallback clears it to start over. Returns null without pipelining, or when no
        // further 1001 entry is found.
        if (rowRange == null) {
            // The scanned span is (getInt(1) - getInt(2)) * 4 from offset 0, so 10 and 4 give 24.
            this.rowRange = new IntMapCursor(this, 0, (getInt(1) - getInt(2)) * 4);
        }
        if (this.scanFor(rowRange, 1001)) {
            result = new ColumnDescriptor(this);
            // A copy of the cursor is advanced to count the 1002 entries ahead, leaving rowRange
            // on the 1001 entry for reading the label length.
            IntMapCursor partRange = advanceCursor(new IntMapCursor(this, rowRange));
            partCount = countMatching(1002, partRange);
            result.parts = new String[partCount];
            labelLen = getInt(rowRange.index + 1);

            // The row after getInt(2) holds the label and part bytes, addressed through the
            // cursor's offset.
            seekRow(getInt(2) + 1);

            result.label = SqlErrors.decodeString(getPayload(), this.pos + rowRange.offset, labelLen);

            for (int i = 0;i < partCount;i++) {
                advanceCursor(rowRange);
                // Each part advances rowRange to its entry, builds a column from that entry's
                // length, points it at the entry offset and reads it as a string.
                columnScale = getEntryLength(-getInt(rowRange.index));

                ColumnMeta column = ResultSetMetaData.readColumn(this, getInt(2) + 1, rowRange.index + 2 - 1, columnScale, 1, null, false);
                column.setVariableIndex(-1, rowRange.offset);
                result.parts[i] = column.getString(this);
            }
        }
        return result;
    }

    int getRowIntValue(int variableIndex) {
        // Gives 0 for a negative variable index or the old protocol.
        return variableIndex >= 0 && isNewProtocol() ? getRowInt(variableIndex + 1) : 0;
    }

    int readIntField(int offset, int scale) {
        // Counts over scale - 1 bytes after the flag, scale including the flag byte.
        return SqlErrors.countChars(getPayload(), this.pos + offset + lengthSize, scale-1);
    }

    String getStringRange(ColumnMeta col, int dataOffset, int bufLen) {
        // bufLen chars come from the pool and return in finally; -1 means NULL, as in readString.
        char [] tmp = connection.allocator.allocateChars(bufLen);
        try {
            int readCount = readCharsRange(col, tmp, dataOffset, bufLen);
            if (readCount == -1) {
                return null;
            } else {
                return new String(tmp, 0, readCount);
            }
        } finally {
            connection.allocator.releaseChars(tmp);
        }
    }

    private int readCharsRange(ColumnMeta col, char [] tmp, int dataOffset, int scale) {
        if (isNull(col, dataOffset)) {
            return -1;
        }
        // The byte range ends at dataOffset + scale, so scale includes the flag and scale - 1
        // bytes are decoded.
        return (int) (SqlErrors.decodeVariable(tmp, 0, tmp.length, getPayload(), this.pos + dataOffset + lengthSize, this.pos + dataOffset + scale));
    }

    void setStringPadded(ColumnMeta col, int dataOffset, int bufLen, String src) throws SQLException {
        if (src == null) {
            setNull(col);
        } else {
            int dst = this.pos + dataOffset;
            getPayload()[dst++] = getNullFlag();
            int srcLen = src.length();
            char [] tmp = connection.allocator.allocateChars(srcLen);
            try {
                src.getChars(0, srcLen, tmp, 0);
                // The encoded byte length is measured first so the column is sized exactly to flag
                // plus that length before encodeVariable writes, bounded by bufLen; the assertion
                // ties the two lengths together.
                srcLen = SqlErrors.encodedLength(tmp, 0, srcLen);
                col.relocateData(this, lengthSize + srcLen);
                int dataLen = SqlErrors.encodeVariable(getPayload(), dst, bufLen, tmp, 0, src.length());
                assert (srcLen == dataLen);
            } finally {
                connection.allocator.releaseChars(tmp);
            }
        }
    }

    InputStream openRangeStream(Session session, ColumnMeta col, int dataOffset, int scale) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            // Stream length is scale - 1 payload bytes after the flag at 4 bytes per char; the
            // NULL test uses the column's own offset while reading starts at dataOffset.
            return new ColumnInputStream(session, this, this.pos + dataOffset + lengthSize, scale-1, 4, false);
        }
    }

    InputStream openUnicodeRangeStream(Session session, ColumnMeta col, int dataOffset, int scale) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            return new ColumnInputStream(session, this, this.pos + dataOffset + lengthSize, scale-1, 4, true);
        }
    }

    Reader openCharReader(Session session, ColumnMeta col, int dataOffset, int scale) {
        if (isNull(col, col.getDataOffset(this))) {
            return null;
        } else {
            return new ColumnReader(session, this, this.pos + dataOffset + lengthSize, scale - 1, 4);
        }
    }

    byte getNullFlag() {
        // The flag of a non-NULL value is 1 in the new protocol and 0 in the old; both differ from
        // the -1 NULL marker.
        if (isNewProtocol()) {
            return 1;
        }
        return 0;
    }
}
