package com.selnerio.jdbc;

/**
 * Holds a queue of columns for a table or results.
 * Supports direct access to the columns through the index.
 */
class ColumnList {

    private IntMap intMap;

    /**
     * table introduction column, stored separately
     */
    protected ColumnMeta introColumn;

    /**
     * list of all columns
     */
    protected ColumnMeta[] columns;

    /**
     * index of last inserted column
     */
    int last;

    /**
     * cached maximum data size including introduction column
     */
    int maximumSize = -1;

    ColumnList(IntMap intMap, int numCols) {
        this.intMap = intMap;

        // With no columns the array stays null; getColumnCount then reports 0 and getLastColumn
        // returns null.
        if (numCols > 0)
            columns = new ColumnMeta[numCols];
    }

    /**
     * Gets column count.
     */
    int getColumnCount() {
        return columns != null ? columns.length : 0;
    }

    /**
     * Sets the table introduction column and reassigns column positions.
     */
    void setIntroColumn(ColumnMeta introColumn) {
        this.introColumn = introColumn;
        assignPositions();
    }

    /**
     * Gets the table introduction column.
     */
    ColumnMeta getIntroColumn() {
        return introColumn;
    }

    /**
     * Assigns packed positions in columns.
     */
    private void assignPositions() {
        int variableOffset = 0;
        int actualLen = 0;
        ColumnMeta column;
        // Index -1 stands for the introduction column, so it is positioned first. A relocatable
        // column closes its group, and the next column starts a new variable index at offset 0.
        // Example: fixed scales 4 and 2, then a relocatable column, then a fixed one, give (0,0),
        // (0,4), (0,6), (1,0).
        for (int i = -1; i < getColumnCount(); i++) {
            column = i < 0 ? introColumn : columns[i];
            if (column != null) {
                column.setVariableIndex(variableOffset, actualLen);
                if (column.relocatable) {
                    variableOffset = variableOffset + 1;
                    actualLen = 0;
                } else {
                    actualLen = actualLen + column.getScale();
                }
            }
        }
    }

    /**
     * Adds a column to the queue.
     */
    void addColumn(ColumnMeta column) {
        // Set direct access
        columns[column.index - 1] = column;
        // used to find last stored row data
        last = column.index - 1;
        // Get previous column
        ColumnMeta prev = null;
        // column.index is 1-based. This finds the nearest earlier column already added, so columns
        // may arrive out of order and gaps are skipped. The introduction column is not considered
        // here.
        for (int i = column.index - 1; --i >= 0 && prev == null;) {
            prev = columns[i];
        }

        /*
         * Pack columns after each other.
         */
        if (intMap.isPacked()) {
            if (prev != null) {
                // Same rule as assignPositions: after a relocatable column a new variable index
                // starts at offset 0, otherwise the offset continues past the previous column's
                // scale.
                column.setVariableIndex(prev.variableIndex + (prev.relocatable ? 1 : 0), prev.relocatable ? 0 : (prev.dataOffset + prev.getScale()));
            } else {
                column.setVariableIndex(0, 0);
            }
        } else {

            /*
             * Insert columns after each other without a variable index.
             */
            if (prev != null) {
                // The unpacked layout uses no variable index (-1); offsets simply accumulate the
                // scales.
                column.setVariableIndex(-1, prev.dataOffset + prev.getScale());
            } else {
                column.setVariableIndex(-1, 0);
            }

        }
    }

    /**
     * Writes column list layout to end of buffer.
     */
    static void writeLayout(ColumnList colList, PackedColumn value) {
        int offset = 0;
        int layoutPosition = 0;
        int layoutSize = value.getHeaderLength();

        // With a header, the layout is a table of 4-byte positions followed by the data. The table
        // takes 4 for the first position, 4 per relocatable column, and 4 more for a closing
        // position when the last added column is fixed.
        if (value.isNewProtocol()) {
            // room for the first position
            offset += 4;

            // room for a position after each relocatable column
            if (colList != null) {
                for (int i = -1; i < colList.getColumnCount(); i++) {
                    ColumnMeta col = colList.getColumn(i);
                    if (col != null && col.relocatable)
                        offset += 4;
                }

                if (colList.getLastColumn() != null && !colList.getLastColumn().relocatable) {
                    offset += 4;
                }
            }

            // The first position is the table size, which is where data begins. Example: a
            // relocatable column of scale 10, then a fixed last column of scale 2, give a 12-byte
            // table and positions 12, 22 and 24.
            value.setRowInt(++layoutPosition, offset);

            if (colList != null) {
                ColumnMeta col;
                for (int i = -1; i < colList.getColumnCount(); i++) {
                    col = colList.getColumn(i);
                    if (col != null) {
                        offset += col.getScale();
                        if (col.relocatable)
                            value.setRowInt(++layoutPosition, offset);
                    }
                }

                if (colList.getLastColumn() != null && !colList.getLastColumn().relocatable) {
                    value.setRowInt(++layoutPosition, offset);
                }
            }
        } else {
            // Without a header, room for the maximum width is reserved instead of a position
            // table.
            if (colList != null) {
                offset += maximumWidth(colList);
            }
        }
        // The header grows by the aligned size of table plus data.
        value.setHeaderLength(layoutSize + ErrorFactory.bytesToWords(offset));

        // Update count
        if (layoutSize == IntMap.headerInts)
            value.setInt(2, layoutSize + layoutPosition);
    }

    /**
     * Writes layout of the introduction column to end of buffer.
     */
    static void writeIntroLayout(ColumnList colList, PackedColumn value) {
        int offset = 0;
        int layoutPosition = 0;
        int currentPosition = value.getHeaderLength();

        // Same layout as writeLayout, limited to the introduction column: a first position, plus
        // one after the column when it is relocatable.
        if (value.isNewProtocol()) {
            // start from end
            offset = offset + 4;
            if (colList != null && colList.introColumn != null) {
                if (colList.introColumn.relocatable) {
                    offset = offset + 4;
                }
            }
            value.setRowInt(layoutPosition + 1, offset);
            layoutPosition += 1;

            // Calculate
            if (colList != null && colList.introColumn != null) {
                offset = offset + colList.introColumn.getScale();
                if (colList.introColumn.relocatable) {
                    value.setRowInt(layoutPosition + 1, offset);
                    layoutPosition += 1;
                }
            }
        } else {
            if (colList != null && colList.introColumn != null) {
                // Without a header, the introduction column's precision is reserved, not the
                // cached maximumSize.
                offset = offset + colList.introColumn.getPrecision();
            }
        }
        value.setHeaderLength(currentPosition + ErrorFactory.bytesToWords(offset));
        // Update count
        if (currentPosition == IntMap.headerInts)
            value.setInt(2, currentPosition + layoutPosition);
    }

    /**
     * Gets column from queue.
     */
    ColumnMeta getColumn(int columnIndex) {
        // -1 is answered before the array is touched, so loops starting at -1 work while columns
        // is null. Indexes out of range give null.
        if (columnIndex == -1)
            return introColumn;

        return columnIndex >= 0 && columnIndex < columns.length ? columns[columnIndex] : null;
    }

    /**
     * Gets last inserted column
     */
    ColumnMeta getLastColumn() {
        // last is the slot of the most recently added column, not necessarily the highest-numbered
        // one.
        return columns == null || columns.length == 0 ? null : columns[last];
    }

    /**
     * Passes the visitor to each column in the queue.
     */
    void visitColumns(ColumnVisitor visitor) {
        for (int i = -1; i < getColumnCount(); i++) {
            if (getColumn(i) != null)
                getColumn(i).setWarnings(visitor);
        }
    }

    /**
     * Gets entry size for query entry, including entry header, in a named value
     * table or row set.
     *
     * @param columnQueue
     *            retrieved column queue.
     */
    static int entrySize(ColumnList columnQueue, PackedColumn data) {

        if (columnQueue != null && columnQueue.columns != null && columnQueue.columns.length != 0) {

            if (columnQueue.intMap.isPacked()) {
                // Calculate packed size of column queue
                if (columnQueue.getLastColumn().relocatable) {
                    // For a relocatable last column, the size is the position stored right after
                    // it in the layout table.
                    return data.getRowIntValue(columnQueue.getLastColumn().variableIndex + 1);
                }
                // Otherwise the entry ends where the last column's data ends.
                return columnQueue.getLastColumn().getDataOffset(data) + columnQueue.getLastColumn().getRowDataLength(data);
            }
            // Unpacked entries always take the maximum width.
            return maximumWidth(columnQueue);
        }
        return 0;
    }

    /**
     * Counts sum of all columns.
     */
    static int dataWidth(ColumnList columnQueue) {
        int width = 0;
        if (columnQueue != null) {
            for (int i = -1; i < columnQueue.getColumnCount(); i++) {
                if (columnQueue.getColumn(i) != null)
                    width += columnQueue.getColumn(i).getScale();
            }
        }
        return width;
    }

    /**
     * Gets the cached maximum size, or counts sum of precision for all columns.
     */
    static int maximumWidth(ColumnList columnQueue) {
        int width = 0;
        if (columnQueue != null) {
            width = columnQueue.maximumSize;
            // -1 marks the size as not cached; the count then starts from 0 and includes the
            // introduction column. The sum is returned without being stored.
            if (width == -1) {
                // not cached, start counting from zero
                width = width + 1;
                for (int i = -1; i < columnQueue.getColumnCount(); i++) {
                    if (columnQueue.getColumn(i) != null)
                        width += columnQueue.getColumn(i).getPrecision();
                }
            }
        }
        return width;
    }

    /**
     * Counts packed entries in result data.
     */
    int countEntries(PackedColumn data) {
        int count = 0;
        if (!data.isNewProtocol()) {
            // Without a header, entries have one fixed aligned size after the first 3 units of
            // header length, so a division counts them.
            count += (data.getHeaderLength() - IntMap.headerInts) / ErrorFactory.bytesToWords(entrySize(this, data));
        } else {
            int start = data.currentRowNumber();
            int end = data.getHeaderLength();
            int offset = start;
            // With a header, entry sizes may differ, so the data is walked entry by entry, and
            // entrySize reads the current entry after each seek. The starting position is restored
            // afterwards.
            while (offset < end) {
                count++;
                offset += ErrorFactory.bytesToWords(entrySize(this, data));
                data.seekRow(offset);
            }
            data.seekRow(start);
        }
        return count;
    }

    /**
     * Returns a description of a column.
     */
    private String describe(ColumnMeta colMeta) {
        if (colMeta == null)
            return "null";

        StringBuffer str = new StringBuffer();
        str.append("{");
        // Newlines become commas so each column stays on one line of the output.
        str.append(colMeta.toString().replace('\n', ','));
        str.append("}");
        return str.toString();
    }

    /**
     * Returns a string representation of column list info.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("introColumn=");
        str.append(describe(introColumn));
        str.append("\n");
        str.append("columns=");
        if (columns != null) {
            str.append("{");
            for (int i = 0; i < columns.length; i++) {
                if (i > 0)
                    str.append(",");
                str.append(describe(columns[i]));
            }
            str.append("}");
        } else {
            str.append("null");
        }
        str.append("\n");
        str.append("last=");
        str.append(last);
        str.append("\n");
        str.append("maximum_size=");
        str.append(maximumSize);
        str.append("\n");
        return str.toString();
    }
}
