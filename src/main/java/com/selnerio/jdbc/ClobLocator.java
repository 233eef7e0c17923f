package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;

/**
 * Conceptually, a locator operates on an array of characters
 * (a string), where each character may occupy several bytes.
 * To get the character count, divide the byte length by the multibyte max.
 * The other methods take characters (or positions) as parameters.
 */
public class ClobLocator extends AbstractClob {

    /**
     * Statement id captured from the session when the locator is created.
     */
    private int statementId;
    private int columnIndex;
    private byte[] data;
    private long length; // in bytes
    private boolean needsConversion;
    /**
     * Either 1 or 3, set by the constructor. Character positions and counts are multiplied by it
     * to get byte offsets.
     */
    private int bytesPerChar;

    /**
     * Creates a ClobLocator object over the given locator data.
     *
     * @param length the length in bytes
     */
    ClobLocator(Connection c, Session session, int columnIndex,
            byte[] data, long length, boolean needsConversion) {
        super(c, session);
        this.statementId = session.getStatementId();
        this.columnIndex = columnIndex;
        this.data = data;
        this.length = length;
        this.needsConversion = needsConversion;
        // 3 bytes per character when conversion is needed
        this.bytesPerChar = (needsConversion ? 3 : 1);
    }

    /**
     * Integer division of the byte length. For example, 30 bytes with conversion gives 10
     * characters.
     */
    public long length() throws java.sql.SQLException {
	checkValid();
        return length / bytesPerChar;
    }

    public InputStream getAsciiStream() throws java.sql.SQLException {
        synchronized (connection) {
	    checkValid();
            LobStream stream = new LobStream(connection, statement, statementId, columnIndex,
			      data, length,
            		      (bytesPerChar == 4));
	    if (stream == null)
	        return null;
	    // Without conversion the raw LOB stream is returned directly.
	    if (!needsConversion)
	        return stream;
	    // multibyte data is converted through a reader
	    InputStreamReader reader = new InputStreamReader(stream, bytesPerChar);
	    return new ReaderInputStream(reader, 1, statement);
	}
    }

    public java.io.Reader getCharacterStream() throws java.sql.SQLException {
        synchronized (connection) {
	    checkValid();
            LobStream stream = new LobStream(connection, statement, statementId, columnIndex, data, length,
					     (bytesPerChar == 4));
	    if (stream == null)
	        return null;
	    return new InputStreamReader(stream, bytesPerChar);
	}
    }

    /**
     * The range is checked before the lock is taken. Character position p starts at byte
     * (p-1)*bytesPerChar+1.
     */
    public String getSubString(long pos, int ilength)
	throws java.sql.SQLException {
	checkRange(pos, ilength);

        synchronized (connection) {
	    checkValid();

	    // check the length of the requested substring
	    ilength = clampLength((pos - 1) * bytesPerChar + 1, ilength * bytesPerChar)
		    / bytesPerChar;

	    // Pooled buffers are released in nested finally blocks, so an exception while reading or
	    // decoding still returns both to the pool.
	    byte[] bytes = connection.allocator.allocateBytes(ilength * bytesPerChar);
	    try {
		connection.mainBuf.readLobRange(statementId, columnIndex, length, data,
				  bytes, 0, (pos - 1) * bytesPerChar + 1,
				  ilength * bytesPerChar, (bytesPerChar == 4));
		// A character above U+FFFF takes one 3-byte unit but two chars.
		char[] destination = connection.allocator.allocateChars(ilength * 2);
		try {
		    int n = ilength;
		    if (needsConversion)
			n = (int) SqlErrors.decodeMultibyte(destination, 0, destination.length, bytes, 0,
					       ilength * bytesPerChar);
		    else
			SqlErrors.decodeSingleByte(destination,0,bytes,0, ilength);
		    return new String(destination, 0, n);
		}
		finally {
		    connection.allocator.releaseChars(destination);
		}
	    }
	    finally {
		connection.allocator.releaseBytes(bytes);
	    }
	}	
    }

    public long position(java.sql.Clob clob, long start) throws java.sql.SQLException {
	// Compare 10000 chars of 'clob' to 'this' starting at the "position" position.
	// If it does not match, continue searching for another match
	// until there is no more match.
	// If it does match, look at the next 10000 chars
	// Stop when the entire substring match or no match
	boolean found;
	final int chunkLength = 10000;
	long match;
	int offset;
	long position = start;
	long index = 1;
	String patterntosearchwith=clob.getSubString(index, chunkLength);
	do {
	    match=position(patterntosearchwith,position);
	    if (match>0) {
		// The whole pattern must fit between the match and the end.
		found=match+clob.length()-1<=length();
		for (offset = chunkLength; match+offset<=length()&&offset<=clob.length()&&found;offset=offset+chunkLength){
		    // offset counts the pattern characters already matched; both pieces are equally long.
		    found=clob.getSubString(offset+1, chunkLength).equals(getSubString(match+offset,(int)Math.min(chunkLength, clob.length()-offset)));
		}
		if (!found) {
		    // The search goes on from the character after the false start.
		    position = match + 1;
		    match =-1;
		}
	    } else {
		position = position + chunkLength;
	    }
	} while (match<0 && position < length());
	return match;	
    }

    /**
     * The window holds at least 10000 chars, or twice the search length if larger. After each read
     * it keeps about the last searchstr.length() chars, so a match split across two reads is still
     * found.
     */
    public long position(String searchstr,
			 long start) throws java.sql.SQLException {
	int maxsize = Math.max(10000, searchstr.length() * 2);
        char[] tmpstr = new char[maxsize];
        long absPos = 1;
        int readtot = 0;
        Reader instream = getCharacterStream();
        try{
	    try {
		if (start > 1) {
		    instream.skip(start - 1);
		    absPos = start;
		}
		int rc;
		while ((rc=instream.read(tmpstr, readtot, maxsize - readtot)) >= 0) {
		    readtot += rc;
		    
		    int find = new String(tmpstr, 0, readtot).indexOf(searchstr, 0);
		    if ( find >= 0 ) {
			return absPos + countCharacters(tmpstr, 0, find);
		    }
		    
		    // A position close enough to the end that a match might
		    // not have been found yet
		    int moveby = Math.max(readtot - searchstr.length(), 0);
		    if (moveby > 0) {
			// step back over a low surrogate (U+DC00..U+DFFF), so a pair is not split
			while((moveby > 0) 
			      && ((tmpstr[moveby] >= '\udc00')&&(tmpstr[moveby] <= '\udfff'))) {
			    moveby--;
			}
			// absPos advances by the characters in the dropped prefix, measured with
			// countCharacters like the match offset.
			absPos += countCharacters(tmpstr, 0, moveby);
			System.arraycopy(tmpstr, moveby, tmpstr, 0, readtot - moveby);
			readtot -= moveby;
		    }
		}
		// no match found
		return -1;
	    }
	    finally {
		// The reader is closed on every exit path, including a match and an IOException. An
		// IOException is rethrown as -22077.
		instream.close();
	    }
        } catch (java.io.IOException e) {
	    throw SqlErrors.createWithText(-22077, e.getMessage());
        }   
    }

    public int setString(long pos, String str)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000, "positioned Clob updates");
    }

    public int setString(long pos, String substr,
			 int offset, int len)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000, "positioned Clob updates");
    }
    public java.io.OutputStream setAsciiStream(long pos)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000, "positioned Clob updates");
    }
    public java.io.Writer setCharacterStream(long pos)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000, "positioned Clob updates");
    }

    public void truncate(long len) throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000, "Clob.truncate");
    }

    /**
     * Limits a requested byte count so that it does not reach past
     * the end of the locator.
     *
     * @param start one-based start position for the requested bytes.
     * @param length intended number of bytes to return.
     * @return the number of bytes safe to return.
     */
    private int clampLength(long start, int length) {
        // For example, with 30 bytes, start 25 and 15 requested, only 6 bytes remain, so 6 is
        // returned. A start beyond the end yields a negative difference, which is clamped to 0.
        return (int)Math.max(Math.min(this.length - (start - 1), length), 0);
    }
}
