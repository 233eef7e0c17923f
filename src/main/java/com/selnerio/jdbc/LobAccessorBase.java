package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Base of the numeric accessors (DecimalType, FloatType, IntegerType). It reports the maximum
 * number of digits as the precision, wraps conversion errors with the column's index and type,
 * and serves as the length reader of a LOB column, whose length field is a binary integer.
 */
abstract class LobAccessorBase extends ColumnMeta {

    LobAccessorBase(IntMap data, int dataPos, int offset,
                    int fieldCount, boolean nullable, int index) {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }

    /**
     * A helper with no descriptor, such as the length reader of a LOB column.
     */
    LobAccessorBase() {
        super();
    }

    /** The maximum number of decimal digits, reported as the precision. */
    abstract int getMaxLength();

    /** Adds the column index and type name to the message of the error. */
    protected SQLException wrapError(SQLException e) throws SQLException {
        return wrapException(false, e);
    }

    /**
     * Zero reads as false and any other value as true; NULL reads as 0 and so as false. DecimalType
     * returns this for a column flagged as boolean (ODBC BIT).
     */
    boolean getBoolean(PackedColumn pc) throws SQLException {
        return getLong(pc) != 0;
    }

    /** Reads the length of the LOB value this helper stands in front of. */
    long getLobLength(PackedColumn pc) throws SQLException {
        return getLong(pc);
    }
}
