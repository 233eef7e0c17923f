package com.selnerio.jdbc;

/**
 * A column list used for its row widths: the widest and narrowest row it can produce, and the
 * layout it writes into a parameter row.
 */
class ColumnWidths extends ColumnList {

    ColumnWidths(IntMap intMap, int numCols) {
        super(intMap, numCols);
    }

    /** The widest row: the sum of the column precisions. */
    static int maxRowWidth(ColumnList columns) {
        return maximumWidth(columns);
    }

    /** The narrowest row: the sum of the column scales. */
    static int minRowWidth(ColumnList columns) {
        return dataWidth(columns);
    }

    /** The room a whole row of the list takes in a buffer. */
    static int totalWidth(ColumnList columns) {
        return maximumWidth(columns);
    }

    /** Writes the row layout of the list into the value. */
    static void layout(ColumnList columns, PackedColumn value) {
        writeLayout(columns, value);
    }
}
