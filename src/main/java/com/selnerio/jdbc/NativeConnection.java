package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Transport through the mimcomm JNI library, used for every protocol other than "" and "tcp"
 * ("nativetcp" arrives as "tcp"). The library is loaded on first use. Each connection is a handle
 * (greater than 0) returned by nativeOpen; nativeWrite writes all the bytes it is given. The native
 * calls return a negative status on failure, which is reported with the same error codes as
 * SocketConnection: open -22017, read -22014, write and flush -22013, timeout -22056. A read
 * returns -1 at end of stream and -2 when the timeout set by nativeSetTimeout expired (0 = none).
 */
class NativeConnection extends Transport {
    /** Name of the JNI library given to System.loadLibrary. */
    static final String LIBRARY = "mimcomm";

    private static boolean loaded = false;

    private long handle;
    private int soTimeout = 0;
    private byte[] skipBuffer;

    private native long nativeOpen(String protocol, String host, String port,
                                   String database, int startWait);
    private native int nativeRead(long handle, byte[] buffer, int offset, int length);
    private native int nativeWrite(long handle, byte[] buffer, int offset, int length);
    private native int nativeFlush(long handle);
    private native int nativeSetTimeout(long handle, int millis);
    private native void nativeClose(long handle);

    /**
     * Loads the library once; throws UnsatisfiedLinkError (or SecurityException) when it cannot
     * be loaded, so a later call tries again.
     */
    private static synchronized void load() {
        if (!loaded) {
            System.loadLibrary(LIBRARY);
            loaded = true;
        }
    }

    /**
     * Called by Transport.open with the arguments in the order SocketConnection takes them: host,
     * port text, database name and the start wait. A library that cannot be loaded gives -22012.
     */
    static Transport connect(String protocol, String host, String port,
                             String database, int startWait)
        throws java.sql.SQLException
    {
        try {
            load();
        } catch (Throwable t) {
            throw ErrorFactory.createException(-22012, protocol, t);
        }
        return new NativeConnection(protocol, host, port, database, startWait);
    }

    /**
     * The --mimcomm command line option: tries to load the library and prints the outcome.
     */
    static void loadNativeLibrary() {
        try {
            load();
            System.out.println("The " + LIBRARY + " JNI library was loaded");
        } catch (Throwable t) {
            System.out.println("The " + LIBRARY + " JNI library could not be loaded: " + t);
        }
    }

    private NativeConnection(String protocol, String host, String port,
                             String database, int startWait)
        throws java.sql.SQLException
    {
        handle = nativeOpen(protocol, host, port, database, startWait);
        if (handle <= 0) {
            throw ErrorFactory.createException(-22017, database, host, port,
                failure("open", handle));
        }
    }

    /** The cause attached to an error: which native call failed with which status. */
    private static IOException failure(String call, long status) {
        return new IOException(LIBRARY + " " + call + " failed with status " + status);
    }

    int read(byte[] buffer, int offset, int req)
        throws java.sql.SQLException, InterruptedIOException
    {
        int n = nativeRead(handle, buffer, offset, req);
        if (n == -2) {
            throw new InterruptedIOException("Read timed out");
        }
        if (n < -2) {
            throw ErrorFactory.createException(-22014, failure("read", n));
        }
        return n;
    }

    /**
     * Reads and drops at most len bytes, as far as one native read delivers them. Returns 0 at end
     * of stream, like InputStream.skip; a timeout is a read failure here, as in SocketConnection.
     */
    long skip(long len) throws java.sql.SQLException {
        if (skipBuffer == null) {
            skipBuffer = new byte[getBufferSize()];
        }
        try {
            return Math.max(read(skipBuffer, 0, (int)Math.min(len, skipBuffer.length)), 0);
        } catch (InterruptedIOException iioe) {
            throw ErrorFactory.createException(-22014, iioe);
        }
    }

    void write(byte[] buf, int offset, int len) throws java.sql.SQLException {
        int rc = nativeWrite(handle, buf, offset, len);
        if (rc < 0) {
            throw ErrorFactory.createException(-22013, failure("write", rc));
        }
    }

    void flush() throws java.sql.SQLException {
        int rc = nativeFlush(handle);
        if (rc < 0) {
            throw ErrorFactory.createException(-22013, failure("flush", rc));
        }
    }

    /**
     * Closing twice is harmless: the handle is cleared after the first close.
     */
    void close() {
        if (handle > 0) {
            nativeClose(handle);
        }
        handle = 0;
    }

    void setTimeout(int millis) throws java.sql.SQLException {
        // As in SocketConnection, an unchanged value is not passed on. Zero means no timeout.
        if (soTimeout != millis) {
            int rc = nativeSetTimeout(handle, millis);
            if (rc < 0) {
                throw ErrorFactory.createException(-22056, failure("setTimeout", rc));
            }
            soTimeout = millis;
        }
    }
}
