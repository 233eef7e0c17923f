package com.selnerio.jdbc;

import java.sql.SQLWarning;

/**
 * A value sink that keeps at most a fixed number of warnings, chained in arrival order; later
 * warnings are dropped.
 */
class FixedBuffer implements ValueSink {
    private final int capacity;
    private SQLWarning first = null;
    private int count = 0;
    private boolean wasNull = false;

    FixedBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void addWarning(SQLWarning warning) {
        if (count < capacity) {
            if (count++ == 0)
                first = warning;
            else
                first.setNextWarning(warning);
        }
    }

    public void clearWarnings() {
        first = null;
        count = 0;
    }

    public SQLWarning getWarnings() {
        return first;
    }

    public void setWasNull(boolean wasNull) {
        this.wasNull = wasNull;
    }
}
