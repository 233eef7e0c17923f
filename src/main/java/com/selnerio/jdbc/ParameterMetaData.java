package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Parameter metadata of a prepared statement, read from the parameter descriptors (the key
 * columns) of the statement's current metadata, and for the OUT markers of a call from the
 * parameter descriptors among its columns. Each indexed call checks the index the way the
 * parameter setters do.
 */
class ParameterMetaData implements java.sql.ParameterMetaData {

    private final ResultSetMetaData meta;

    ParameterMetaData(ResultSetMetaData meta) {
        this.meta = meta;
    }

    private ColumnMeta parameter(int param) throws SQLException {
        if (isOut(param))
            return meta.columns.getColumn(param - 1);
        meta.checkKeyColumnIndex(param);
        return meta.keyColumns.getColumn(param - 1);
    }

    public int getParameterCount() throws SQLException {
        return meta.keyCount;
    }

    public int isNullable(int param) throws SQLException {
        return parameter(param).isNullable() ? parameterNullable : parameterNoNulls;
    }

    /**
     * Same column property as ResultSetMetaData.isSigned.
     */
    public boolean isSigned(int param) throws SQLException {
        return parameter(param).isSigned();
    }

    public int getPrecision(int param) throws SQLException {
        return meta.precisionOf(parameter(param));
    }

    public int getScale(int param) throws SQLException {
        return meta.scaleOf(parameter(param));
    }

    public int getParameterType(int param) throws SQLException {
        return parameter(param).getTypeId();
    }

    public String getParameterTypeName(int param) throws SQLException {
        return parameter(param).getTypeName();
    }

    public String getParameterClassName(int param) throws SQLException {
        return parameter(param).getClassName();
    }

    /**
     * An OUT marker of a call has no key column; the call's description gives it among the
     * columns, marked as a parameter (CallableStatement reads its value there).
     */
    private boolean isOut(int param) {
        if (param < 1 || param > meta.keyCount || meta.columns == null)
            return false;
        ColumnMeta col = meta.columns.getColumn(param - 1);
        return col != null && !col.isColumn() && meta.keyColumns.getColumn(param - 1) == null;
    }

    /**
     * The key columns are the values the statement sends, so each of them is an IN parameter; the
     * OUT markers of a call are OUT parameters.
     */
    public int getParameterMode(int param) throws SQLException {
        parameter(param);
        return isOut(param) ? parameterModeOut : parameterModeIn;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.isWrapperFor");
    }
}
