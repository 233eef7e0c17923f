package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Receiver that ColumnList.visitColumns sets on each column (ColumnMeta.setWarnings). Getters and
 * setters of a column report truncation and conversion warnings and the null flag of the last
 * value read to it. Result sets, callable statements and struct columns implement it.
 */
interface ColumnVisitor {

    /** Appends a warning raised while reading or writing a column value. */
    void addWarning(SQLWarning warning);

    void clearWarnings() throws SQLException;

    SQLWarning getWarnings() throws SQLException;

    /** Records whether the value last read was SQL NULL. */
    void setWasNull(boolean wasNull);
}
