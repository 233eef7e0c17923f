/*
 * Base for the driver's Clob implementations, tied to a connection and session through
 * VersionedHandle. Subclasses call checkValid to run the inherited version check under the label
 * "Clob" and checkRange to validate 1-based positions and lengths. countCharacters measures text
 * in code points rather than UTF-16 units. free and the positioned getCharacterStream throw on
 * every call.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * It handles Clob validity and offers Clob utility functions.
 */

abstract class AbstractClob extends VersionedHandle implements Clob {

    AbstractClob(Connection connection, Session ses) {
        super(connection, ses);
    }

    protected void checkValid() throws SQLException {
        this.checkVersion("Clob");
    }

    public abstract long length() throws SQLException;
    
    public abstract InputStream getAsciiStream() throws SQLException;
    public abstract Reader getCharacterStream() throws SQLException;
    public abstract String getSubString(long l, int n) throws SQLException;

    /**
     * Positions are 1-based, so l must be at least 1; a length of zero passes, and only a negative
     * one fails.
     */
    protected void checkRange(long l, int n) throws SQLException {
	if (l < 1)
	    throw ErrorFactory.error(-22112, String.valueOf(l));
	if (n < 0)
	    throw ErrorFactory.error(-22113, String.valueOf(n));
    }

    public abstract long position(Clob clob, long l) throws SQLException;
    public abstract long position(String s, long l) throws SQLException;

    public abstract int setString(long l, String s) throws SQLException;
    public abstract int setString(long l, String s, int n, int k) throws SQLException;
    public abstract OutputStream setAsciiStream(long l) throws SQLException;
    public abstract Writer setCharacterStream(long l) throws SQLException;
    public abstract void truncate(long l) throws SQLException;

    // counts the chars in [start, end), not counting low surrogates
    protected int countCharacters(char[] chars, int start, int end) {
	int count = 0;
	// Low surrogates are skipped, so a surrogate pair counts once: 'a' followed by a pair gives 2
	// for three chars.
	for (int i = start; i < end; i++)
	    if (!(chars[i] >= '\udc00'
		  && chars[i] <= '\udfff'))
		count++;
	return count;
    }

    /** Not supported by this driver, like positioned updates. */
    public void free() throws SQLException {
	throw SqlErrors.newException(-22000, "Clob.free");
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
	throw SqlErrors.newException(-22000, "Clob.getCharacterStream(long, long)");
    }
}
