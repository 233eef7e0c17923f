/*
 * Reuses one byte array, two char arrays and one long array across allocate and release pairs, and
 * falls back to a fresh array when the pooled one is busy or the request is too large. Each
 * allocate method marks its pooled array busy, and each release method frees it only when handed
 * that same array. Callers must release exactly what they got and use only the first len elements,
 * since a reused array may be longer and still holds earlier data.
 */
package com.selnerio.jdbc;

class BufferPool extends SimpleBufferAllocator {

    /**
     * Byte requests of this size or more get a fresh array; the char limit of 5000 and the long
     * limit of 1250 also come to 10000 bytes.
     */
    private final int maxByteBufferSize = 10000;
    private byte[] byteBuffer = null;
    private boolean byteBufferFree = true;
    private char[] charBuffer = null;
    private boolean charBufferFree = true;
    private char[] charBuffer2 = null;
    private boolean charBuffer2Free = true;
    private int[] intBuffer = null;
    private boolean intBufferFree = true;
    private long[] longBuffer = null;
    private boolean longBufferFree = true;

    byte[] allocateBytes(int len) {
        if (byteBufferFree && len < maxByteBufferSize) {
            if (byteBuffer == null) {
                byteBuffer = new byte[len];
            }
            // The array grows but never shrinks: after allocateBytes(100), a release and
            // allocateBytes(50), the caller gets the 100-byte array.
            if (byteBuffer.length < len) {
                byteBuffer = new byte[len];
            }   
            byteBufferFree = false;
            return byteBuffer;
        } else {
            return new byte[len];
        }
    }

    void releaseBytes(byte[] b) {
        // The |= leaves the flag untouched when b is some other array, such as one from the
        // fallback path.
        byteBufferFree |= byteBuffer == b;
    }

    char[] allocateChars(int len) {
        if (charBufferFree && len < 5000) {
            if (charBuffer == null) {
                charBuffer = new char[len];
            }
            if (charBuffer.length  < len) {
                charBuffer = new char[len];
            }
            charBufferFree = false;
            return charBuffer;
        }

        // A second char array is used while the first is busy, so two pooled char buffers can be
        // out at once; a third request gets a fresh array.
        if (charBuffer2Free && len < 5000) {
            if (charBuffer2 == null) {
                charBuffer2 = new char[len];
            }
            if (charBuffer2.length < len) {
                charBuffer2 = new char[len];
            }
            charBuffer2Free = false;
            return charBuffer2;
        }

        return new char[len];
    }

    void releaseChars(char[] c) {
        charBufferFree |= charBuffer == c;
        charBuffer2Free |= charBuffer2 == c;
    }

    long[] allocateLongs(int len) {
        if (longBufferFree && len < 1250) {
            if (longBuffer == null) {
                longBuffer = new long[len];
            }
            if (longBuffer.length < len) {
                longBuffer = new long[len];
            }
            longBufferFree = false;
            return longBuffer;
        } else {
            return new long[len];
        }
    }

    void releaseLongs(long[] l) {
        longBufferFree |= longBuffer == l;
    }
}
