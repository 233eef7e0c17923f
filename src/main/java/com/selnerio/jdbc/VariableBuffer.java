package com.selnerio.jdbc;

import java.sql.SQLWarning;

/**
 * A value sink that keeps every warning, chained in arrival order. Its store starts at the given
 * capacity and grows by the given increment, or doubles when the increment is 0.
 */
class VariableBuffer implements ValueSink {
    private SQLWarning[] warnings;
    private final int increment;
    private int count = 0;
    private boolean wasNull = false;

    VariableBuffer(int capacity, int increment) {
        warnings = new SQLWarning[Math.max(capacity, 1)];
        this.increment = increment;
    }

    public void addWarning(SQLWarning warning) {
        if (count == warnings.length) {
            SQLWarning[] grown = new SQLWarning[count + (increment > 0 ? increment : count)];
            System.arraycopy(warnings, 0, grown, 0, count);
            warnings = grown;
        }
        if (count > 0)
            warnings[0].setNextWarning(warning);
        warnings[count++] = warning;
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
