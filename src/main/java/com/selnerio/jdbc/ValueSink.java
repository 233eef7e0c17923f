package com.selnerio.jdbc;

/**
 * A receiver set on the key columns of a result (ColumnList.visitColumns) that keeps the warnings
 * and the null flag those columns report.
 */
interface ValueSink extends ColumnVisitor {
}
