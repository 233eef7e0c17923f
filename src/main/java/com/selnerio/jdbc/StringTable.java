package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * StringTable keeps a fetched buffer of strings and reads
 * the strings from it by index.
 */

final class StringTable {
    private IntMap buffer;
    private int strBase;

    /**
     * The borrowed buffer is returned in finally even when the fetch throws.
     */
    StringTable( Connection conn ) throws SQLException {
        MimBuf buf = conn.takeDefaultBuffer();
        try {
            buffer = buf.fetchWithRetry(22).getTailRow();
        }
        finally {
            conn.returnBuffer(buf);
        }

        int dataOffs = buffer.getInt(2);
        strBase  = dataOffs + 1;
    }

    /**
     * Synchronized so that setting the shared position and reading cannot interleave between
     * callers.
     */
    synchronized String getStringInfo( int index ) {
        buffer.setIntPos(strBase, buffer.getInt(index));
        return buffer.readStr(buffer.getInt(index + 1));
    }

    int getIntInfo(int index) {
        return buffer.getInt(index);
    }
}
