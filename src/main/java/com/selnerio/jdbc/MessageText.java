/*
 * Looks up numbered texts in the StringConstants.dat resource. The resource starts with a short
 * giving the table size, then one unsigned length byte per text, then the texts back to back. Each
 * getErrorText call reopens the resource, loads the table, skips to the text and closes the
 * stream. The readers and the table are static and shared, which is why the lookup is
 * synchronized.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.IOException;

class MessageText {
    static byte[] buffer                = null;
    static DataInputStream reader       = null;
    static DataInputStream textReader   = null;
    static boolean skipFailed           = false;
    
    protected static void loadConstants() {
        try {
            reader = new DataInputStream(MessageText.class.getResourceAsStream("StringConstants.dat"));
            textReader = reader;
            int length = reader.readShort();
            // The table array is allocated once and refilled in place on each later load.
            if (buffer == null) {
                buffer = new byte[length];
            }
            for (int i = 0; i < length; i++) {
                buffer[i] = reader.readByte();
            }
        }
        
        catch (Exception e) {
        }
    }

    protected static void closeReader() {
        try {
            textReader.close();
        }

        catch (IOException e) {
        }
    }

    protected static int getOffset(int nr) {
        int off = 0;

        // Texts are numbered from 1, and a text's offset is the sum of the lengths before it: with
        // lengths 5, 7 and 3, text 3 starts at 12 and is 3 bytes long.
        for (int i = 0; i < nr - 1; i++) {
            off += SqlErrors.toUnsigned(buffer[i]);
        }

        return off;
    }

    protected static int getLength(int nr) {
        return SqlErrors.toUnsigned(buffer[nr - 1]);
    }

    protected static int readInto(int offset, byte[] target, int pos, int lng) 
            throws Exception {
        int cnt = 0;
        int read = 0;
        
        try {
            // The skip counts from just after the length table, where loadConstants left the
            // stream.
            long n = textReader.skip(offset);
            if (n != offset) {
                skipFailed = true;
                throw new Exception("skip(" + offset + ")==" + n);
            }
            while ((lng > 0) && (read != -1)) {
                cnt = textReader.read(target, pos, lng);
                if (cnt != -1) {
                    pos += cnt;
                    lng -= cnt;
                    read += cnt;
                }
            }
        }

        catch (IOException e) {
        }

        return read;
    }

    static synchronized String getErrorText(int errorNr) {
        loadConstants();
        // A failed load leaves buffer null and yields an empty string; a number outside the table
        // makes the buffer lookups below throw before the try is reached.
        if (buffer == null) return "";
        int errorOffset = getOffset(errorNr);
        int errorLength = getLength(errorNr);
        byte[] errorBuffer = new byte[errorLength];
        try {
            int n = readInto(errorOffset, errorBuffer, 0, errorLength);
            closeReader();
            return SqlErrors.bytesToString(errorBuffer, 0, n);
        }
        catch (Exception e) {
            return "INTERNAL ERROR Unable to obtain error text (" + e.getMessage() + ")";
        }
    }

    /** Same lookup as getErrorText, for texts that are not error messages (DatabaseMetaData names). */
    static String getText(int nr) { return getErrorText(nr); }
    
}
