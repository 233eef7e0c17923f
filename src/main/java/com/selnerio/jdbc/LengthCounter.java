package com.selnerio.jdbc;

/**
 * Counts the bytes of a LOB value still to be sent. A negative count means the length is not
 * known yet.
 */
class LengthCounter {
    private long remaining;

    LengthCounter(long inLen) {
        remaining = inLen;
    }

    long getRemaining() {
        return remaining;
    }

    void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    /** The remaining count as an int; callers use it only when the count is below 10000. */
    int getRemainingAsInt() {
        return (int) remaining;
    }

    /** Counts n more bytes as sent. */
    void consume(int n) {
        remaining -= n;
    }
}
