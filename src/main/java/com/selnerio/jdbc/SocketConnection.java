/*
 * Transport over a plain TCP socket. The constructor parses the port, connects, and takes a
 * buffered input stream and the raw output stream, and each step fails with its own error code.
 * Reads and skips map I/O failures to -22014, and writes and flushes map them to -22013. Read lets
 * InterruptedIOException through, so a timeout set by setTimeout can be told apart from a broken
 * link.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

class SocketConnection extends Transport {
    private java.net.Socket socket = null;
    private InputStream in;
    private OutputStream out;
    private int soTimeout = 0;
    byte[] buffer;

    protected SocketConnection(String host, String port,
                               String database, int startWait)
        throws java.sql.SQLException
    {
        int iPort;
        try {
            iPort = Integer.parseInt(port);
        } catch(Throwable ie) {
            throw ErrorFactory.createException(-22016, port, ie);
        }
            
        try {
            socket = new java.net.Socket(host, iPort);
        } catch(java.lang.Throwable ie) {
            throw ErrorFactory.createException(-22017, database, host, port, ie);
        }
        
        try {
            bufferSize = socket.getSendBufferSize();
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (Throwable ie) {
            throw ErrorFactory.createException(-22018, host, port, ie);
        }
    }

    int read(byte[] buffer, int offset, int req)
        throws java.sql.SQLException, java.io.InterruptedIOException
    {
        try {
            return in.read(buffer, offset, req);
        } catch (java.io.InterruptedIOException iioe) {
            // The exception is rethrown unchanged, since the catch below would otherwise turn a
            // timeout into -22014.
            throw iioe;
        } catch (Throwable ex) {
            throw ErrorFactory.createException(-22014, ex);
        }
    }

    long skip(long len) throws java.sql.SQLException {
        try {
            return in.skip(len);
        } catch (Throwable ex) {
            throw ErrorFactory.createException(-22014, ex);
        }
    }

    void write(byte[] buf, int offset, int len)
        throws java.sql.SQLException
    {
        try {
            out.write(buf, offset, len);
        } catch (Throwable ex) {
            throw ErrorFactory.createException(-22013, ex);
        }
    }

    /**
     * Writes the len bytes of buf and then exactly streamLength further bytes, copied from source
     * and padded with zeros if source ends early, is null or fails to read. For example, with
     * streamLength 1000 and a source that ends after 300 bytes, 700 zero bytes follow.
     */
    void writeStream(byte[] buf, int offset, int len,
                     InputStream source, int streamLength)
        throws java.sql.SQLException
    {
        assert offset >= 0 && len >= 0 && streamLength >= 0;
        try {
            try {
                out.write(buf, offset, len);
                // The buffer is kept between calls. Its size bounds each chunk, and the loop
                // copes with any size. The padding below uses it too, even with no source.
                if (buffer != null && buffer.length < streamLength) {
                    buffer = null;
                }
                if (buffer == null) {
                    buffer = new byte[getBufferSize()];
                }
                if (source != null) {
                    while (streamLength > 0) {
                        len = Math.min(buffer.length, streamLength);
                        // read may return fewer bytes than asked, so streamLength drops by the
                        // count actually read.
                        len = source.read(buffer, 0, len);
                        if (len < 0) {
                            break;
                        }
                        out.write(buffer, 0, len);
                        streamLength -= len;
                    }
                }
            } catch (UnsupportedEncodingIOException uex) {
                // An UnsupportedEncodingIOException from source gets its own code, -22052.
                throw ErrorFactory.createSimpleException(-22052);
            } finally {
                // The padding sits in finally so it also runs after a read error, keeping the
                // written total at len + streamLength while the socket still accepts data.
                if (streamLength > 0) {
                    // Fill remaining data with zeros
                    java.util.Arrays.fill(buffer, 0, buffer.length, (byte)0);
                    while (streamLength > 0) {
                        len = Math.min(buffer.length, streamLength);
                        out.write(buffer, 0, len);
                        streamLength -= len;
                    }
                }
            }                
        } catch (Throwable ex) {
            throw ErrorFactory.createException(-22013, ex);
        }
    }

    void flush() throws java.sql.SQLException {
        try {
            out.flush();
        } catch (Throwable ex) {
            throw ErrorFactory.createException(-22013, ex);
        }
    }

    void close() {
        try {
            // Each close swallows its own IOException so the later ones still run; the fields are
            // then nulled, so no other method may be called afterwards.
            socket.close();
        } catch (java.io.IOException ioe) {
        }
        try {
            in.close();
        } catch (java.io.IOException ioe) {
        }

        try {
            out.close();
        } catch (java.io.IOException ioe) {
        }

        socket = null;
        in = null;
        out = null;
    }

    void setTimeout(int millis) throws java.sql.SQLException {
        // The value is cached and setSoTimeout is called only on change. soTimeout is updated only
        // after success, so a failed change is retried on the next call. The initial value is 0,
        // which for sockets means no timeout.
        if (soTimeout != millis) {
            try {
                socket.setSoTimeout(millis);
                soTimeout = millis;
            } catch (Throwable t) {
                throw ErrorFactory.createException(-22056, t);
            }
        }
    }
}
