package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Parameter metadata of a prepared statement, read from the parameter descriptors (the key
 * columns) of the statement's current metadata. Each indexed call checks the index the way the
 * parameter setters do.
 */
class ParameterMetaData implements java.sql.ParameterMetaData {

    private final ResultSetMetaData meta;

    ParameterMetaData(ResultSetMetaData meta) {
        this.meta = meta;
    }

    private ColumnMeta parameter(int param) throws SQLException {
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
        return parameter(param).isSearchable();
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
     * The key columns are the values the statement sends, so each of them is an IN parameter.
     */
    public int getParameterMode(int param) throws SQLException {
        parameter(param);
        return parameterModeIn;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.isWrapperFor");
    }
}
