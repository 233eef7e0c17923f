/*
 * Serves a byte array as an InputStream that can be marked closed with a reason. Once closeReason
 * has set a non-null text, every read throws an IOException that wraps driver error -22076 with
 * that text.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelnerioByteArrayInputStream
    extends InputStream implements ClosableWithReason
{
    String reason;
    ByteArrayInputStream byteStream;

    SelnerioByteArrayInputStream(byte[] b) {
	reason = null;
	byteStream = new ByteArrayInputStream(b);
    }

    /**
     * Passing null makes reads work again, because checkOpen tests only for a non-null reason.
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
	// The check comes before each read, so a stream closed halfway through fails on the very next
	// call.
	checkOpen();
	return byteStream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
	checkOpen();
	return byteStream.read(b, off, len);
    }
}
