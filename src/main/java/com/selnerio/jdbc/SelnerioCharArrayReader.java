/*
 * Serves a char array as a Reader that can be marked closed with a reason. After closeReason sets
 * a non-null text, each read throws an IOException that carries driver error -22076 and that text.
 */
package com.selnerio.jdbc;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

public class SelnerioCharArrayReader
    extends Reader implements ClosableWithReason
{
    String reason;
    CharArrayReader charReader;

    SelnerioCharArrayReader(char[] c) {
	reason = null;
	charReader = new CharArrayReader(c);
    }

    /**
     * A null reason lets reads work again, since checkOpen only tests for non-null.
     */
    public void closeReason(String reason) {
	this.reason = reason;
    }

    protected void checkOpen() throws IOException {
	if (reason != null) {
	    java.sql.SQLException ex;
	    ex = ErrorFactory.createDetailedError(-22076,
				reason != null ? reason : "of unknown reason");
	    throw ErrorFactory.toIOException(ex);
	}
    }

    public int read() throws IOException {
	checkOpen();
	return charReader.read();
    }

    public int read(char[] c, int off, int len) throws IOException {
	checkOpen();
	return charReader.read(c, off, len);
    }

    /**
     * Only the inner reader is closed and no reason is set. Later reads therefore fail with
     * CharArrayReader's own IOException, not the reason error.
     */
    public void close() {
	charReader.close();
    }
}
