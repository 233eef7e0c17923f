package com.selnerio.jdbc;

/**
 * A stream that can be invalidated with a reason; later reads report that reason.
 */
interface ClosableWithReason {

    /** Invalidates the stream; reason is the text later reads report. */
    void closeReason(String reason) throws java.sql.SQLException;
}
