/*
 * Holds a CLOB value fully in memory as a char array and serves the read-only Clob operations from
 * it, with every update method throwing -22000. Reads hold the connection lock after checkValid,
 * substrings are cut from the array directly, and length and search positions are counted through
 * countCharacters. The single-byte form for getAsciiStream is encoded once and cached.
 */
package com.selnerio.jdbc;

import java.io.InputStream;

public class ClobValue extends AbstractClob {

    private char[] chars = null;
    /**
     * Cache filled on the first getAsciiStream call and reused afterward, since chars is never
     * changed by this class.
     */
    private byte[] asciiBytes = null;

    ClobValue(Connection c, Session session, char[] chars) {
        super(c, session);
        this.chars = chars;
    }

    public long length() throws java.sql.SQLException {
	checkValid();
        return countCharacters(chars, 0, chars.length);
    }

    private byte[] getAsciiBytes(String methodname) {
	if (asciiBytes == null) {
	    asciiBytes = new byte[this.chars.length];
	    int bytesWritten = SqlErrors.encodeSingleByte(asciiBytes, 0,
				chars, 0, chars.length, statement);
	    // The encoder may write fewer bytes than there are chars; for example 10 chars giving 8
	    // bytes are copied into an 8-byte array so the stream ends at the last written byte.
	    if (bytesWritten < asciiBytes.length) {
		byte[] asciiBytesCopy = new byte[bytesWritten];
		System.arraycopy(asciiBytes, 0,
		 asciiBytesCopy, 0, bytesWritten);
		asciiBytes = asciiBytesCopy;
	    }			      
	}
	return asciiBytes;
    }

    public InputStream getAsciiStream() throws java.sql.SQLException {
        synchronized (connection) {
	    checkValid();
            return
	    (new SelnerioByteArrayInputStream(
	     getAsciiBytes("getAsciiStream")));
	}
    }

    public String getSubString(long pos, int length)
	throws java.sql.SQLException {
	checkRange(pos, length);
        synchronized (connection) {
	    checkValid();
	    // A start just past the end gives an empty string: with 5 chars, pos 6 returns "".
	    if (pos > chars.length) {
		return "";
	    }
	    else {
		// The length is clamped to what remains: with 5 chars, pos 4 and length 10 give min(10, 5
		// - 3) = 2 chars.
		return new String(chars, (int)(pos - 1),
			      (int)Math.min(length,
					    chars.length - (pos - 1)));
	    }
	}
    }

    public java.io.Reader getCharacterStream() throws java.sql.SQLException {
        synchronized (connection) {
	    checkValid();
	    return new SelnerioCharArrayReader(chars);
	}
    }

    public long position(java.sql.Clob clob, long position)
	throws java.sql.SQLException {
	checkValid();
	// A pattern longer than the text left from position cannot match, so -1 comes back without
	// reading the pattern.
	if (clob.length() > chars.length - (position - 1))
	    return -1;

	return position(clob.getSubString(1,
					  (int)clob.length()),
						      position);
    }

    public long position(String searchstr, long start)
	throws java.sql.SQLException {
	checkValid();
	if (start > chars.length)
	    return -1;

	String string = new String(chars);
	// The one-based start becomes a zero-based index, and the zero-based find is turned back into
	// a one-based result through countCharacters plus 1.
	int find = string.indexOf(searchstr, (int)(start -1));
	return (find >= 0 ? countCharacters(chars, 0, find)+1 : find);
    }

    public int setString(long pos, String str)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000,
		"positioned Clob updates");
    }

    public int setString(long pos, String substr,
			 int offset, int len)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000,
		"positioned Clob updates");
    }

    public java.io.OutputStream setAsciiStream(long pos)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000,
		"positioned Clob updates");
    }

    public java.io.Writer setCharacterStream(long pos)
	throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000,
		"positioned Clob updates");
    }

    public void truncate(long len) throws java.sql.SQLException {
	throw SqlErrors.createWithText(-22000,
		"Clob.truncate");
    }
}
