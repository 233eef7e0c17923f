/*
 * Reads a whole input stream eagerly into a list of byte chunks at construction, then serves reads
 * from those chunks in order. Each read draws from one chunk only, so a multi-byte read can return
 * fewer bytes than asked even when more remain, and callers must loop until -1.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

class ChunkedInputStream extends InputStream {
    List chunks = new LinkedList();
    byte current[] = null;
    int offset = 0;
    long totalLength = 0;

    public ChunkedInputStream(InputStream in) 
            throws IOException {
        byte[] buffer;
        long read = 0;
        // The loop runs until read returns -1, so the whole input is consumed here, and a read of
        // 0 bytes adds nothing and tries again. Short reads are trimmed, so totalLength is the
        // exact byte count.
        while (read >= 0) {
            buffer = new byte[4096];
            read = in.read(buffer);
            if (read > 0) {
                if (read < buffer.length) {
                    byte fixed[] = new byte[(int) read];
                    System.arraycopy(buffer, 0, fixed, 0, (int) read);
                    buffer = fixed;
                }
                chunks.add(buffer);
                totalLength += buffer.length;
            }
        }
    }

    public long getTotalLength() {
        return totalLength;
    }
    
    private void advance() {
        // Moves to the next chunk once the current one is used up; with no chunks left current
        // becomes null, and every read then returns -1.
        if (current == null || offset == current.length) {
            if (chunks.size() > 0) {
                current = (byte[]) chunks.get(0);
                chunks.remove(0);
                offset = 0;
            } else {
                current = null;
            }
        }
    }
    
    public int read() throws IOException {
        int result = -1;
        advance();
        if (current != null) {
            result = current[offset++] & 255;
        }
        return result;
    }

    public int read(byte buffer[]) throws IOException {
        int result = -1;
        advance();
        if (current != null) {
            result = Math.min(current.length - offset, buffer.length);
            System.arraycopy(current, offset, buffer, 0, result);
            offset += result;
        }
        return result;
    }
    
    public int read(byte buffer[], int start, int length) throws IOException {
        int result = -1;
        advance();
        if (current != null) {
            result = Math.min(current.length - offset, length);
            System.arraycopy(current, offset, buffer, start, result);
            offset += result;
        }
        return result;
    }
}
