package com.selnerio.jdbc;

import java.sql.SQLWarning;

/**
 * A value sink that keeps at most a fixed number of warnings, chained in arrival order; later
 * warnings are dropped.
 */
class FixedBuffer implements ValueSink {
    private final SQLWarning[] warnings;
    private int count = 0;
    private boolean wasNull = false;

    FixedBuffer(int capacity) {
        warnings = new SQLWarning[capacity];
    }

    public void addWarning(SQLWarning warning) {
        if (count < warnings.length) {
            if (count > 0)
                warnings[0].setNextWarning(warning);
            warnings[count++] = warning;
        }
    }

    public void clearWarnings() {
        count = 0;
    }

    public SQLWarning getWarnings() {
        return count > 0 ? warnings[0] : null;
    }

    public void setWasNull(boolean wasNull) {
        this.wasNull = wasNull;
    }

    boolean wasNull() {
        return wasNull;
    }
}
