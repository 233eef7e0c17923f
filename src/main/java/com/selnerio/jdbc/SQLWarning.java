package com.selnerio.jdbc;

/**
 * The driver's own SQLWarning: a warning with the error position and length that the server
 * reports with it (-1 when unknown), like the driver's SQLException.
 */
public class SQLWarning extends java.sql.SQLWarning
{
    private final int errorPosition;
    private final int errorLength;

    public SQLWarning(String reason, String sqlState, int vendorCode,
                      int errorPosition, int errorLength)
    {
        super(reason, sqlState, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength = errorLength;
    }

    /** Position of the warning in the statement text as the server reports it, or -1. */
    public int getErrorPosition()
    {
        return errorPosition;
    }

    /** Length of the part of the statement text the warning refers to, or -1. */
    public int getErrorLength()
    {
        return errorLength;
    }
}
