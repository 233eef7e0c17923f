package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A MimBuf with a word-based API
 */
public class IntMap extends MimBuf {

    /**
     * The header is three ints, read through positions 1, 2 and 3 as header length, row end and
     * free offset, so no header value may be below 3.
     */
    protected static int headerInts = 3;

    protected int base = 0; // offset at which header and rows start
    int pos = 0; // current position in MimBuf

    /** used by findNextMatch */
    IntMapCursor cursor = null;

    /**
     * Creates a map on a new buffer of the connection.
     * 
     * @param theConnection the connection
     * @param rowBase the 1-based int index where the map starts
     * @param defaultAlloc the allocation passed on to MimBuf
     */
    IntMap(Connection theConnection, int rowBase, int defaultAlloc) {
        super(theConnection, defaultAlloc);
        assert rowBase > 0;
        // rowBase is a 1-based int index, so rowBase 1 gives base 0 and rowBase 5 gives base 16;
        // the assert keeps base from going negative.
        base = (rowBase - 1) * 4;
        pos = base;
    }

    /**
     * Copy constructor
     * 
     * @param other the MimBuf from which to copy
     * @param rowBase the 1-based int index where the map starts
     */
    IntMap(MimBuf other, int rowBase) {
        super(other);
        assert rowBase > 0;
        base = (rowBase - 1) * 4;
        pos = base;
    }

    /**
     * Copy constructor, copies all
     * 
     * @param other the MimBuf from which to copy
     */
    IntMap(MimBuf other) {
        // base and pos keep their initial value 0 here, so positions count from the start of the
        // copied buffer.
        super(other);
    }

    /**
     * Set row base
     * 
     * @param i the new row base (zero = just before first row)
     */
    protected void setRowBase(int i) {
        // Row i is 1-based: i = 1 puts base at 0, and i = 0 puts base at -4 so that position 1
        // lands on byte 0 minus one int.
        base = (i - 1) * 4;
        pos = base;
    }

    /**
     * Copy the current row position from another IntMap
     * 
     * @param other the other IntMap
     */
    protected void copyPosition(IntMap other) {
        base = other.base;
        pos = other.pos;
    }

    /**
     * Set integer in given position
     * 
     * @param position the position to modify
     * @param value the new value
     */
    public final void setInt(int position, int value) {
        // Positions are 1-based ints from base: position 1 is base..base+3 and position 3 is
        // base+8..base+11.
        int p = base + (position - 1) * 4;
        streams.writeInt(p, value);
    }

    /**
     * Get integer at position
     * 
     * @return the int at the given position
     */
    public final int getInt(int position) {
        int p = base + (position - 1) * 4;
        return streams.readInt(p);
    }

    /**
     * Append integer after previous ints
     * 
     * @param value the integer to set
     */
    void appendInt(int value) {
        // currentRowNumber rounds pos up to the next whole int, so an unaligned pos writes into
        // the following int; pos then moves by exactly 4 from where it was.
        setInt(currentRowNumber(), value);
        pos += 4;
    }

    /**
     * Get integer at given integer offset after current position. Cursor position unaffected.
     * 
     * @param shift the relative number of ints after which to find the value
     */
    public final int getRowInt(int shift) {
        int p = pos + shift * 4;
        // Assembled straight from the byte array, ignoring streams.isBigEndian(): the byte at the
        // highest address is the high byte. getRowInt(k) reads the four bytes that setRowInt(k)
        // wrote.
        return (getPayload()[--p] & 0xff) << 24 | (getPayload()[--p] & 0xff) << 16 | (getPayload()[--p] & 0xff) << 8 | (getPayload()[--p] & 0xff);
    }

    /**
     * Set integer at given integer offset after current position. Cursor position unaffected.
     * 
     * @param shift the relative number of ints after which to find the value
     * @param value the integer to set
     */
    public final void setRowInt(int shift, int value) {
        // Written low byte first
        int p = pos + (shift - 1) * 4;
        // shift 1 writes bytes pos..pos+3, the same four bytes getRowInt(1) reads.
        getPayload()[p++] = (byte)value;
        value >>= 8;
        getPayload()[p++] = (byte)value;
        value >>= 8;
        getPayload()[p++] = (byte)value;
        value >>= 8;
        getPayload()[p] = (byte)value;
    }

    /**
     * Convenience method for setting longs
     * 
     * @param position the starting position
     * @param value the long that we want to set
     */
    public final void setLong(int position, long value) {
        // A long takes two consecutive positions, position and position + 1.
        setInt(position, ErrorFactory.firstWordOf(value));
        setInt(position + 1, ErrorFactory.secondWordOf(value));
    }

    /**
     * Convenience method for getting longs
     * 
     * @param position the starting position
     */
    public final long getLong(int position) {
        return ErrorFactory.wordsToLong(getInt(position), getInt(position + 1));
    }

    /**
     * Append bytes at the current position and advance.
     */
    final int appendBytes(byte[] bytes) throws java.sql.SQLException {
        int nBytes = bytes.length;
        // The comparison is strict, so a write ending exactly at the array end is refused: length
        // 100, pos 90 and 10 bytes throws. pos is left unchanged when this throws.
        if (pos + nBytes < getPayload().length) {
            System.arraycopy(bytes, 0, getPayload(), pos, nBytes);
            pos += nBytes;
            return nBytes;
        }
        throw ErrorFactory.createException(44, "Populating network buffer (size insufficient)");
    }

    /**
     * Copy out bytes
     * 
     * @param srcFrom source offset
     * @param n number of bytes
     * @param to array to copy to
     * @param destFrom destination offset
     */
    final void copyOut(int srcFrom, int n, byte[] to, int destFrom) {
        System.arraycopy(getPayload(), srcFrom, to, destFrom, n);
    }

    /**
     * Copy bytes from cursor to byte array
     * 
     * @param n number of bytes
     * @param to array to copy to
     * @param destFrom offset in 'to'
     */
    final void copyFromPos(int n, byte[] to, int destFrom) {
        copyOut(pos, n, to, destFrom);
        pos += n;
    }

    /**
     * Reads n bytes from current position and advances.
     */
    final byte[] readBytes(int n) {
        byte[] out = new byte[n];
        copyFromPos(n, out, 0);
        return out;
    }

    /**
     * Write a single byte at the current position and advance (by one)
     * 
     * @param b the byte to set
     */
    final void writeByte(byte b) {
        getPayload()[pos++] = b;
    }

    /**
     * Set a particular byte relative to the current position, without advancing.
     */
    final void writeByteAt(int offset, byte b) {
        getPayload()[pos + offset] = b;
    }

    final int readByteAt(int offset) {
        return ErrorFactory.toUnsigned(getPayload()[pos + offset]);
    }

    /**
     * Copy bytes from byte array to cursor
     * 
     * @param src source array
     * @param srcPos source offset
     * @param nBytes number of bytes to copy
     */
    final void writeBytes(byte[] src, int srcPos, int nBytes) {
        System.arraycopy(src, srcPos, getPayload(), pos, nBytes);
        pos += nBytes;
    }

    /**
     * Read bytes from stream into our data buffer at the current position.
     * 
     * @param is the input stream
     * @param maxBytes the number of bytes we can consume
     * @return the actual number of bytes read
     */
    final int readFromStream(InputStream is, int maxBytes) throws java.sql.SQLException {
        try {
            // The stream may return fewer than maxBytes. At end of stream -1 is returned and pos
            // is not moved.
            int actual = is.read(getPayload(), pos, maxBytes);
            if (actual >= 0)
                pos += actual;
            return actual;
        } catch (IOException e) {
            // IOException is turned into SQLException -22077, keeping only the message.
            throw ErrorFactory.createException(-22077, e.getMessage());
        }
    }

    /**
     * Fill padding bytes
     */
    final void fillBytes(byte b, int nBytes) {
        Arrays.fill(getPayload(), pos, pos + nBytes, b);
        pos += nBytes;
    }

    /**
     * Write a string at current position (and advance)
     * 
     * @param str the string to write
     * @return number of bytes written
     */
    final int writeString(String str) throws java.sql.SQLException {
        char[] chars = str.toCharArray();
        return writeChars(chars, chars.length);
    }

    /**
     * Write chars at current position (and advance)
     * 
     * @param chars the chars to write
     * @param bufferSpace number of chars to write
     * @return number of bytes written
     */
    final int writeChars(char[] chars, int bufferSpace) throws java.sql.SQLException {
        // pos moves by the byte count the encoder reports, not by the char count.
        int n = ErrorFactory.encodeLatin1(getPayload(), pos, chars, 0, bufferSpace);
        pos += n;
        return n;
    }

    /**
     * Write an NCHAR string at current position (and advance)
     * 
     * @param str the string to write
     * @return number of characters written
     */
    final int writeNcharString(String str) throws java.sql.SQLException {
        char[] chars = str.toCharArray();
        return writeNcharChars(chars, chars.length);
    }

    final int writeNcharChars(char[] chars, int bufferSpace) throws java.sql.SQLException {
        // Encoding is bounded by the end of the array. The return value assumes three bytes per
        // character: 9 bytes written returns 3.
        int n = ErrorFactory.encodeNchar(getPayload(), pos, getPayload().length, chars, 0, bufferSpace);
        pos += n;
        return n / 3;
    }

    /**
     * Extract string at current position
     * 
     * @param n length in bytes
     * @return extracted string
     */
    public final String readStr(int n) {
        String str = ErrorFactory.decodeLatin1(getPayload(), pos, n);
        pos += n;
        return str;
    }

    /**
     * Extract Nchar string at current position
     * 
     * @param n length in bytes
     * @return extracted string
     */
    public final String readNCHARStr(int n) {
        String str = ErrorFactory.decodeNchar(getPayload(), pos, n);
        pos += n;
        return str;
    }

    public final String readStrLatin1orNcharChars(int nChars) {
        // Servers below version 65 use one byte per character and later ones three, so 10 chars
        // read 10 or 30 bytes.
        if (connection.getServerVersion() < 65) {
            return readStr(nChars);
        } else {
            return readNCHARStr(nChars * 3);
        }
    }

    public final String readStrLatin1orNcharBytes(int nBytes) {
        // The byte count is used unchanged for either encoding.
        if (connection.getServerVersion() < 65) {
            return readStr(nBytes);
        } else {
            return readNCHARStr(nBytes);
        }
    }

    /**
     * Read a zero terminated string at the current position, advancing to the position after the
     * terminator.
     * 
     * @return the extracted string
     */
    public final String readNulltermStr() {
        int sl = 0;
        // A zero byte must exist before the end of the array. Without one, the scan runs past the
        // end and throws ArrayIndexOutOfBoundsException.
        while (getPayload()[pos + sl] != 0)
            sl++;
        String str = ErrorFactory.decodeLatin1(getPayload(), pos, sl);
        pos += sl + 1; // Assumes single byte chars
        return str;
    }

    /**
     * Read a "high terminated" string (terminates with 0xff)
     * 
     * @return the string
     */
    public final String readHighTermStr() {
        int sl = 0;
        // The cast makes 0xff compare as the signed byte -1.
        while (getPayload()[pos + sl] != (byte)0xff)
            sl++;
        String str = ErrorFactory.decodeLatin1(getPayload(), pos, sl);
        pos += sl + 1; // Assumes single byte chars
        return str;
    }

    /**
     * Seek cursor to position
     * 
     * @param rowNr the row after which we should seek
     */
    final void seekRow(int rowNr) {
        // rowNr 1 seeks to base itself.
        pos = base + (rowNr - 1) * 4;
    }

    /**
     * Find out what row we are currently on
     * 
     * @return row number
     */
    final int currentRowNumber() {
        // Any partial int counts as used: pos - base of 0 gives row 1, 1..4 gives row 2 and 5..8
        // gives row 3.
        return ((pos - base + 3) / 4) + 1;
    }

    /**
     * Set position as row number plus byte offset
     */
    public final void setIntPos(int rowNumber, int offset) {
        pos = base + (rowNumber - 1) * 4 + offset;
    }

    /**
     * Seek cursor to an arbitrary byte position
     * 
     * @param bytePos position in bytes
     */
    final void seekByte(int bytePos) {
        // bytePos is relative to base, not to the start of the array.
        pos = base + bytePos;
    }

    /**
     * Bytes consumed in cursor
     * 
     * @return number of bytes consumed
     */
    final int bytesUsed() {
        return pos - base;
    }

    /**
     * Work out number of items (ints) written since base.
     * 
     * @return the count
     */
    int rowCount() {
        // Rounds up to whole ints: a pending count of 12 with base 0 gives (12 + 1 + 3) / 4 = 4.
        return (getCapacity() - (base - 1) + 3) / 4;
    }

    /**
     * From the new protocol (80) rows are packed: columns follow each other with a variable index
     * and relocatable data, and the row layout table gives their end offsets.
     */
    final boolean isPacked() {
        return isNewProtocol();
    }

    /**
     * Variable-length data is kept inline with its length taken from the row offsets, which only
     * packed rows carry.
     */
    final boolean usesInlineData() {
        return isPacked();
    }

    /**
     * Unpacked rows give every key column its full width, so key buffers have fixed entries.
     */
    final boolean hasFixedKeys() {
        return !isPacked();
    }

    /**
     * From protocol 37 column flags come one nibble per digit, as the server status does; older
     * servers send them as decimal digits.
     */
    final boolean hasNibbleFlags() {
        return connection.getServerVersion() >= 37;
    }

    int getHeaderLength() {
        int rvl = getInt(1);
        assert rvl >= headerInts;
        return rvl;
    }

    int getRowEnd() {
        int rvl = getInt(2);
        assert rvl >= headerInts;
        return rvl;
    }

    int getFreeOffset() {
        int rvl = getInt(3);
        assert rvl >= headerInts;
        return rvl;
    }

    void setFreeOffset(int newFreeOffset) {
        assert newFreeOffset >= headerInts;
        setInt(3, newFreeOffset);
    }

    /**
     * The value is stored at position 1 as the header length.
     */
    void setHeaderLength(int newHeaderLength) {
        assert newHeaderLength >= headerInts;
        setInt(1, newHeaderLength);
    }

    int getFreeSpace() {
        // Free space is between the next append position (pos) and the free offset
        int freeSpace = ErrorFactory.wordsToBytes(getFreeOffset()) - pos;
        assert freeSpace >= 0;
        return freeSpace;
    }

    int getRemainingSpace() {
        // Remaining space is between the header length and the free offset
        int remainingSpace = ErrorFactory.wordsToBytes(getFreeOffset() - getHeaderLength());
        assert remainingSpace >= 0;
        return remainingSpace;
    }

    // Some common macros for Row List buffers

    /**
     * Set up row list header
     * 
     * @param headerLen length of header in Integers (from 1)
     * @param rowEnd offset of last row in header in Integers (from 1)
     * @param freeOffset offset of next free place in row list (In integers from 1)
     */
    final void setHeader(int headerLen, int rowEnd, int freeOffset) {
        // No header value may be smaller than the header itself.
        assert headerLen >= headerInts;
        assert rowEnd >= headerInts;
        assert freeOffset >= headerInts;

        setInt(1, headerLen);
        setInt(2, rowEnd);
        setInt(3, freeOffset);
    }

    /**
     * Initialise the header; the free offset is the rest of the buffer in ints, less the channel overhead.
     * 
     * @param headerLen length of header in fixed 4-byte integers
     * @param rowEnd offset of last row (4-bytes)
     */
    final void initBlock(int headerLen, int rowEnd) {
        // Covers every byte from base to the end of the array, less the connection's channel
        // overhead.
        int freeOffset = ErrorFactory.bytesToWords((getPayload().length - base) - connection.getChannelOverhead());
        setHeader(headerLen, rowEnd, freeOffset);
    }

    /**
     * Initialise the header with its length taken from the current position.
     * 
     * @param rowEnd the row end to set
     */
    final void reserveRows(int rowEnd) {
        // The header length counts the bytes from base up to and including pos.
        initBlock(ErrorFactory.bytesToWords(pos - base + 1), rowEnd);
    }

    final void initDefault() {
        // This is an empty list: the header alone, with the row end just after it.
        initBlock(headerInts, headerInts);
    }

    /**
     * Offset of first unused position in MimBuf in bytes from start of MimBuf
     * 
     * @return position in bytes of first unused position in MimBuf
     */
    final int getEndPos() {
        // A header length of 5 at base 0 gives 20.
        return base + getHeaderLength() * 4;
    }

    /**
     * Make private copy of this IntMap and return it (in a new buffer, or in given output buffer)
     * 
     * @param result for reuse (if possible)
     * @return new Buffer - containing copy of this buffer, but cursor will be at zero
     * 
     */
    IntMap duplicate(IntMap result) {
        int nBytes = getHeaderLength() * 4;
        if (result == null) {
            // The clone would share this map's streams, so they are dropped to force a buffer of
            // its own.
            result = (IntMap)clone();
            result.streams = null;
        }
        // The copy always starts at byte 0 with the cursor at zero, whatever the source base was.
        result.pos = 0;
        result.base = 0;
        // A reused result keeps its buffer only while its pending count holds all nBytes.
        if (result.streams == null || result.getCapacity() < nBytes) {
            result.streams = new ByteArrayBuf(nBytes, streams.isBigEndian());
            // The free offset is rounded up to whole ints, so 20 bytes gives 5. copyContentsFrom
            // skips position 3, so this value survives the copy.
            result.setInt(3, (nBytes + 3) / 4);
        }
        result.copyContentsFrom(this);
        return result;
    }

    /**
     * Get the part of this buffer after the row list as an IntMap. It still shares this buffer.
     */
    IntMap getTailRow() {
        return (IntMap)withBuffer(base + getHeaderLength() * 4);
    }

    /**
     * Copy contents to (this)
     * 
     * @param rowList the row list to copy from
     */
    void copyContentsFrom(IntMap rowList) {
        if (rowList != null) {
            int nBytes = rowList.getHeaderLength() * 4;
            // Bytes 0..7 (header length and row end) and bytes 12 onward are copied. The free
            // offset at bytes 8..11 is skipped, so the destination keeps its own value. A header
            // length below 3 would make the second length negative.
            System.arraycopy(rowList.getPayload(), rowList.base, getPayload(), base, 8);
            System.arraycopy(rowList.getPayload(), rowList.base + 12, getPayload(), base + 12, nBytes - 12);
        }
    }


    /**
     * Resize the buffer range to hold the given number of ints and update the free offset
     * 
     * @param ints number of ints
     */
    void grow(int ints) {
        super.setRange(base + ints * 4, base + getHeaderLength()*4);
        // Recomputed over the whole array from base, with no channel overhead subtracted.
        setFreeOffset(ErrorFactory.bytesToWords((getPayload().length - base)));
    }

    /**
     * Append additional row list rowList to (this).
     * 
     * @param rowList the row list to append
     */
    void appendRows(IntMap rowList) {
        if (rowList != null) {
            // The first three ints of every list are its header or work area and are never copied
            // as rows.
            final int rlWordsInWorkArea = 3;
            int rlWordsInThis = getHeaderLength();
            int rlWordsInNew = rowList.getHeaderLength();

            // The combined lengths are compared in bytes, e.g. lengths 10 and 8 need 72 bytes;
            // when space is short the range is doubled first.
            if (((rlWordsInThis + rlWordsInNew) * 4) > (getPayload().length - base)) {
                grow(getHeaderLength() * 2);
            }
            // Taken before the header length is raised, so the new rows land right after the
            // current ones.
            int dstOff = getHeaderLength() * 4;
            int nBytes = rlWordsInNew * 4;

            // The rows from rowList add their length minus rowList's header: 10 + 8 - 3 = 15.
            setHeaderLength(getHeaderLength() + rlWordsInNew - rlWordsInWorkArea);

            System.arraycopy(rowList.getPayload(), rowList.base + 12, getPayload(), base + dstOff, nBytes - 12);
        }
    }

    /**
     * Insert any row list rowList at top of (this).
     * 
     * @param rowList the row list to insert
     */
    void insertRows(IntMap rowList) {
        if (rowList != null) {
            final int rlWordsInWorkArea = 3;
            int rlWordsInThis;
            int rlWordsInNew = rowList.getHeaderLength();

            rlWordsInThis = getHeaderLength();

            if (((rlWordsInThis + rlWordsInNew) * 4) > (getPayload().length - base)) {
                grow(getHeaderLength() * 2);
            }
            int srcOff = 12; // Work area before row data
            int dstOff = 12; // Rows start after the work area
            // Only rowList's rows are inserted, without its header: a length of 8 gives 20 bytes.
            int nBytes = (rlWordsInNew - rlWordsInWorkArea) * 4;

            // Move existing rows up by nBytes, then copy the new rows into the gap
            System.arraycopy(getPayload(), base + dstOff, getPayload(), base + dstOff + nBytes, (rlWordsInThis * 4 - 12));

            // This must follow the move; done first, the new rows would be shifted along with the
            // old ones.
            System.arraycopy(rowList.getPayload(), rowList.base + srcOff, getPayload(), base + dstOff, nBytes);
            setHeaderLength(getHeaderLength() + (rlWordsInNew - rlWordsInWorkArea));
        }
    }

    /**
     * Move some bytes in rowList
     * 
     * @param offsetWanted destination offset
     * @param offsetFound source offset
     * @param nBytes number of bytes to move
     */
    void moveRange(int offsetWanted, int offsetFound, int nBytes) {
        // Offsets are relative to pos. System.arraycopy handles overlapping ranges as if through a
        // temporary copy.
        System.arraycopy(getPayload(), pos + offsetFound, getPayload(), pos + offsetWanted, nBytes);
        // The new header length ends after the moved bytes, rounded up to whole ints
        setHeaderLength((pos + offsetWanted + nBytes - base + 3) / 4);
    }

    /**
     * Find count of subsequent rows
     * 
     * @return count of rows, or -2 if no count at all
     */
    protected int readRowCount() {
        // The count is the int after an entry matching 101.
        int head;
        if (connection.canPipeline()) {
            int countRow = findNextMatch(101, 0);
            if (countRow == 0) // no count at all
                return -2;
            else {
                head = countRow + 1; // position of count relative to base
            }
        } else {
            // Without pipelining, the count sits at position 4, the first int after the three-int
            // header.
            head = 1 + headerInts; // position of count relative to base
        }
        return getInt(head);
    }

    /**
     * reads rowCounts for array of size arraySize.
     * 
     * @param arraySize the size of the array
     * @param checkWarningsRequired whether zero row counts are reported as -2
     */
    protected int[] readRowCounts(int arraySize, boolean checkWarningsRequired) throws java.sql.SQLException {
        int valId = 0;
        int[] rc = new int[arraySize];
        if (arraySize > 0) {
            int rowEntry = 0;
            if (!connection.canPipeline()) {
                // Row end minus the header gives the total entry size, which must split evenly:
                // row end 23 with 4 entries gives 5 ints each, while row end 22 throws -22046.
                int rvlTotalSize = getInt(2) - headerInts;
                int rvlLength = rvlTotalSize / arraySize;
                if (rvlLength * arraySize != rvlTotalSize) {
                    throw ErrorFactory.createException(-22046,
                        "row count array (RVL_LENGTH=" + rvlLength + ",RVL_TOTAL_SIZE=" + rvlTotalSize + ",arraySize=" + arraySize + ")");
                }
                /* No pipelining use positional logic. Entries past the header length
                 * get a row count of -2.
                 */
                rowEntry = 4;
                int rvlHeaderLength = getInt(1);

                // Entry i is read at position 4 + i * rvlLength; entries past the header length
                // get -2.
                for (int tmprvl = 0; tmprvl < arraySize; tmprvl++) {
                    if (rowEntry <= rvlHeaderLength) {
                        rc[tmprvl] = getInt(rowEntry);
                    } else
                        rc[tmprvl] = java.sql.Statement.SUCCESS_NO_INFO;
                    rowEntry += rvlLength;
                }
            } else {
                /* We use pipelining so we need to step forward searching for each row count
                 * entry. If none is found the row count is -2.
                 */
                rowEntry = 0;
                for (valId = 0; valId < arraySize; valId++) {
                    // Each search starts at the previous match. scanFor never matches its start,
                    // so the same entry is not returned twice in a row. After a miss no entry is
                    // left, so the rest stay misses.
                    rowEntry = (valId > 0 && rowEntry == 0) ? 0 : findNextMatch(101, rowEntry);
                    if (rowEntry == 0) {
                        rc[valId] = java.sql.Statement.SUCCESS_NO_INFO;
                    } else {
                        rc[valId] = getInt(rowEntry + 1);
                    }
                }
            }
        }
        // Zeros become -2 only when checkWarningsRequired is set.
        if (checkWarningsRequired) {
            for (valId = 0; valId < rc.length; valId++)
                if (rc[valId] == 0)
                    rc[valId] = java.sql.Statement.SUCCESS_NO_INFO; // avoid confusion caused by zero rowcount
        }

        return rc;
    }


    /**
     * Scan for element of given type/size starting at start
     * 
     * @param find size in bytes of element searched for
     * @param start position to start scanning at
     * @return 0 if not found, otherwise int offset of element
     */
    protected final int findNextMatch(int find, int start) {
        // One cursor per map is reused by every call, so only one scan can use it at a time.
        if (cursor == null)
            cursor = new IntMapCursor(this, start);
        else
            cursor.reset(start);
        if (scanFor(cursor, find))
            return cursor.index;
        else
            return 0;
    }

    // Helper for above; an entry at the starting position never matches
    protected final boolean scanFor(IntMapCursor c, int typesize) {
        // The scan is bounded by the row end at position 2; cursor indexes are 1-based int
        // positions.
        int listEnd = getInt(2);
        int startIndex = c.index;
        // An index in the header (below 4) jumps to the first entry at 4. The entry at 4 can then
        // match, because startIndex still holds the old index.
        if (c.index < 4) {
            advanceCursor(c);
        }
        while (c.index < listEnd) {
            int key = getInt(c.index);
            // A negative key marks a blob, and its magnitude carries the same fields as a plain
            // key.
            if (key < 0) { // blob
                key = -key;
            }
            // Only the low 24 bits identify the type and size; the high byte is the entry length.
            if (typesize == (key & 0xffffff) && c.index != startIndex) {
                return true;
            }
            advanceCursor(c);
        }
        return false;
    }

    /**
     * Returns the number of values with the same id starting from the position of c.
     * 
     * @param id the id to match
     * @param c cursor pointing to first value
     * @return the number of matching values
     */
    protected final int countMatching(int id, IntMapCursor c) {
        // Counts consecutive matching entries from c's position, stopping at the first mismatch; c
        // itself is not moved.
        int count = 0;
        int listEnd = getInt(2);
        int i;
        if (c.index < 4) {
            i = 4;
        } else {
            i = c.index;
        }
        while (i < listEnd) {
            int k = getInt(i);
            // blob support, this code must support both blobs and non-blobs.
            if (k < 0) { // blob
                k = -k;
            }
            if ((k & 0xffffff) != id) {
                return count;
            }
            count++;
            i = nextEntryOffset(i);
        }
        return count;
    }

    // Helper - advance the cursor to the next entry
    protected final IntMapCursor advanceCursor(IntMapCursor c) {
        // Go to first item of first row?
        if (c.index < 4)
            c.index = 4;
        else {
            // Entry sizes in ints: for a blob, 2 plus the high byte of -k; for a key with an empty
            // high byte, 2 plus the second word divided by 4 (12 gives 5); otherwise 1 plus the
            // high byte (3 gives 4).
            int k = getInt(c.index);
            if (k < 0) { // blob
                c.index += 2 + (((-k) >> 24) & 0xFF);
            } else {
                if ((k & ~0xffffff) == 0)
                    c.index += 2 + (getInt(c.index + 1) / 4); // "word count in second order word"
                else
                    c.index += 1 + ((k >> 24) & 0xFF);
            }
        }
        // The key at the new index is read even when that index has reached the row end.
        int key = getInt(c.index);
        if (key < 0)
            c.offset -= getInt(c.index + 1);

        return c;
    }

    /**
     * Same entry layout as advanceCursor, but returns the next index without moving a cursor.
     */
    protected final int nextEntryOffset(int offset) {
        int nextOffset;
        int i = offset;
        // Go to first item of first row?
        if (i < 4)
            nextOffset = 4;
        else {
            int k = getInt(i);
            if (k < 0) { // blob
                nextOffset = i + 2 + getEntryLength(-k);
            } else {
                if ((k & ~0xffffff) == 0)
                    nextOffset = i + 2 + (getInt(i + 1) / 4); // "word count in second order word"
                else
                    nextOffset = i + 1 + getEntryLength(k);
            }
        }
        return nextOffset;
    }

    protected final int getEntryLength(int key) {
        // The mask keeps the high byte unsigned after the arithmetic shift.
        return ((key >> 24) & 0xFF);
    }

}
