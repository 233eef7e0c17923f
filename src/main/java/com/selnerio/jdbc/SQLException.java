package com.selnerio.jdbc;

/**
 * The driver's own SQLException. Besides message, SQLSTATE and error code it carries the error
 * position and length that the server reports with an error (tags 39 and 42 of the error reply);
 * both are -1 when unknown, as for the errors the driver raises itself.
 */
public class SQLException extends java.sql.SQLException
{
    private final int errorPosition;
    private final int errorLength;

    public SQLException(String reason, String sqlState, int vendorCode)
    {
        this(reason, sqlState, vendorCode, -1, -1);
    }

    public SQLException(String reason, String sqlState, int vendorCode,
                        int errorPosition, int errorLength)
    {
        super(reason, sqlState, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength = errorLength;
    }

    /** Position of the error in the statement text as the server reports it, or -1. */
    public int getErrorPosition()
    {
        return errorPosition;
    }

    /** Length of the erroneous part of the statement text as the server reports it, or -1. */
    public int getErrorLength()
    {
        return errorLength;
    }
}
