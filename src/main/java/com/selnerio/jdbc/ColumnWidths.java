package com.selnerio.jdbc;

/**
 * A column list that Statement puts, empty, in place of a description's missing key columns.
 */
class ColumnWidths extends ColumnList {

    ColumnWidths(IntMap intMap, int numCols) {
        super(intMap, numCols);
    }
}
