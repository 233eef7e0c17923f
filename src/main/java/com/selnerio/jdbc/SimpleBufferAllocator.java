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
    /**
     * A scratch array for callers that never release it, so it is not taken from any pool.
     */
    byte[] getScratchBytes(int len) {
        return new byte[len];
    }
}
