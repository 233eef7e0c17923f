package com.selnerio.jdbc;

public class HoldableBufferedResultSet extends BufferedResultSet {

    /**
     * From construction until close() the connection tracks this result set; close() untracks it
     * before the superclass closes.
     */
    HoldableBufferedResultSet(Statement statement) {
        super(statement);
        kindName = "holdable buffered forward only";
        resultSetType = -1010;
        statement.connection.trackResultSet(this);
    }

    public void close() throws java.sql.SQLException {
        statement.connection.untrackResultSet(this);
        super.close();
    }

    /**
     * While lastRowNumber is -1, last() reads through all rows and absolute() returns to the row
     * that was current. Nothing moves back if last() returns false.
     */
    void repositionIfNeeded() throws java.sql.SQLException {
        // Moves to the last row so that all rows are read, then back to the
        // current row.
        if (lastRowNumber == -1) {
            int rowPos = getRow();
            if (last())
                absolute(rowPos);
        }
    }
}
