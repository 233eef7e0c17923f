package com.selnerio.jdbc;

/**
 * One server callback read from a reply: its label and the string values of its parts, passed on
 * to the connection's callback.
 */
class ColumnDescriptor {
    /** The reply the callback was read from. */
    final PackedColumn source;
    String label;
    String[] parts;

    ColumnDescriptor(PackedColumn source) {
        this.source = source;
    }
}
