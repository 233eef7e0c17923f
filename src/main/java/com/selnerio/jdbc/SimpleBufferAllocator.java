package com.selnerio.jdbc;

/**
 * Simplified, no reuse allocator.
 */
class SimpleBufferAllocator {
    byte[] allocateBytes(int len) {
        return new byte[len];
    }
    void releaseBytes(byte[] b) {
    }
    char[] allocateChars(int len) {
        return new char[len];
    }
    void releaseChars(char[] c) {
    }
    long[] allocateLongs(int len) {
        return new long[len];
    }
    void releaseLongs(long[] l) {
    }
}
