/*
 * Describes interval columns with type codes 0x0f to 0x1b, using the precision and scale that
 * DecimalType supplies. Values are exchanged only as strings: getObject and getString format
 * through the row, and setString hands text to the row. Every numeric or boolean getter and setter
 * fails with -22006. getDisplaySize and getTypeName both take a per-type width off precision.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;

class IntervalType extends DecimalType
{
    IntervalType(IntMap data,
                 int dataPos,
                 int offset,
                 int fieldCount,
                 boolean nullable,
                 int index)
        throws java.sql.SQLException
    {
        super(data, dataPos, offset, fieldCount, nullable, index);
    }

    int getDisplaySize()
    	throws java.sql.SQLException
    {
    	// Adds 1, the precision less a per-type width, 3 for each further field and, when scale is
    	// positive, scale plus 1. Example: DAY TO SECOND with precision 14 and scale 3 gives 1 +
    	// 14 - 3 - 5 + 9 + 4 = 20.
    	int length;
        switch(typeCode)
        {
        case 0x0f: // INTERVAL YEAR
            length = 1 + precision - 2; break;
        case 0x15: // INTERVAL YEAR TO MONTH
            length = 1 + precision - 2 + 3; break;
        case 0x10: // INTERVAL MONTH
            length = 1 + precision; break;
        case 0x11: // INTERVAL DAY
            length = 1 + precision - 5; break;
        case 0x12: // INTERVAL HOUR
            length = 1 + precision - 4; break;
        case 0x13: // INTERVAL MINUTE
            length = 1 + precision - 2; break;
        case 0x14: // INTERVAL SECOND
            length = 1 + precision - scale + ((scale > 0) ? scale + 1 : 0); break;
        case 0x16: // INTERVAL DAY TO HOUR
            length = 1 + precision - 5 + 3; break;
        case 0x17: // INTERVAL DAY TO MINUTE
            length = 1 + precision - 5 + 3 + 3; break;
        case 0x18: // INTERVAL DAY TO SECOND
            length = 1 + precision - scale - 5 + 3 + 3 + 3 + ((scale > 0) ? scale + 1 : 0);break;
        case 0x19: // INTERVAL HOUR TO MINUTE
            length = 1 + precision - 4 + 3; break;
        case 0x1a: // INTERVAL HOUR TO SECOND
            length = 1 + precision - scale - 4 + 3 + 3 + ((scale > 0) ? scale + 1 : 0); break;
        case 0x1b: // INTERVAL MINUTE TO SECOND
            length = 1 + precision - scale - 2 + 3 + ((scale > 0) ? scale + 1 : 0); break;
        // Codes outside 0x0f to 0x1b fail with -22046.
        default: throw SqlErrors.create(-22046);
        }
        
    	return length;
    }

    int getTypeId()
        throws java.sql.SQLException
    {
        if (typeCode < 0x0f || typeCode > 0x1b)
        {
            throw SqlErrors.create(-22046);
        }
        // Maps the 13 codes in order onto 101 to 113; for example 0x18 gives 110.
        return 101 + typeCode - 0x0f;
    }

    String getTypeName()
        throws java.sql.SQLException
    {
        // Indexed by typeCode - 0x0b, so entry 4 belongs to 0x0f, and typeCode must be at least
        // 0x0b. These widths match the ones subtracted in getDisplaySize.
        final int[] leadingFieldWidths =
        {
            0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2
        };
        String typeName;
        // The number shown for the leading field is precision less its width and the scale.
        // Example: 0x18 with precision 14 and scale 3 uses entry 13, width 5, giving 6 and the
        // name INTERVAL DAY(6) TO SECOND(3).
        int precisionDisplay = precision - leadingFieldWidths[typeCode - 0x0b] - scale;

        switch(typeCode)
        {
        case 0x0f: // INTERVAL YEAR
            typeName = "INTERVAL " + "YEAR(" + precisionDisplay + ")";
            break;
        case 0x10: // INTERVAL MONTH
            typeName = "INTERVAL " + "MONTH(" + precisionDisplay + ")";
            break;
        case 0x11: // INTERVAL DAY
            typeName = "INTERVAL " + "DAY(" + precisionDisplay + ")";
            break;
        case 0x12: // INTERVAL HOUR
            typeName = "INTERVAL " + "HOUR(" + precisionDisplay + ")";
            break;
        case 0x13: // INTERVAL MINUTE
            typeName = "INTERVAL " + "MINUTE(" + precisionDisplay + ")";
            break;
        case 0x14: // INTERVAL SECOND
            typeName = "INTERVAL " + "SECOND("+ precisionDisplay + ")";
            break;
        case 0x15: // INTERVAL YEAR TO MONTH
            typeName = "INTERVAL "+ "YEAR(" + precisionDisplay + ")"+" TO" + " MONTH";
            break;
        case 0x16: // INTERVAL DAY TO HOUR
        	typeName = "INTERVAL "+ "DAY(" + precisionDisplay + ")"+" TO" + " HOUR";
            break;
        case 0x17: // INTERVAL DAY TO MINUTE
            typeName = "INTERVAL "+ "DAY(" + precisionDisplay + ")"+" TO" + " MINUTE";
            break;
        case 0x18: // INTERVAL DAY TO SECOND
            typeName = "INTERVAL "+ "DAY(" + precisionDisplay + ")"+" TO" + " SECOND(" + scale + ")";
            break;
        case 0x19: // INTERVAL HOUR TO MINUTE
            typeName = "INTERVAL "+ "HOUR(" + precisionDisplay + ")"+" TO" + " MINUTE";
            break;
        case 0x1a: // INTERVAL HOUR TO SECOND
        	typeName = "INTERVAL "+ "HOUR(" + precisionDisplay + ")"+" TO" + " SECOND(" + scale + ")";
            break;
        case 0x1b: // INTERVAL MINUTE TO SECOND
        	typeName = "INTERVAL "+ "MINUTE(" + precisionDisplay + ")"+" TO" + " SECOND(" + scale + ")";
            break;
        default: throw SqlErrors.create(-22046);
        }

        return typeName;
    }

    Object getObject(Session s, PackedColumn row)
        throws java.sql.SQLException
    {
        // Returns the string form, which matches the class name that getClassName reports.
        return getString(row);
    }
        
    String getClassName()
        throws java.sql.SQLException
    {
        return "java.lang.String";
    }

    String getString(PackedColumn row)
        throws java.sql.SQLException
    {
        // The row does the formatting from this column's precision, scale and type code.
        return row.formatInterval(this, precision, scale, typeCode);
    }

    long getLong(PackedColumn row)
        throws java.sql.SQLException
    {
        // Numeric and boolean reads all fail with -22006 through wrapException, so only getString
        // and getObject yield a value.
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    double getDouble(PackedColumn row)
        throws java.sql.SQLException
    {
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    float getFloat(PackedColumn row)
        throws java.sql.SQLException
    {
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    BigDecimal getBigDecimal(PackedColumn row)
        throws java.sql.SQLException
    {
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    BigDecimal getScaledBigDecimal(PackedColumn row, int scale)
        throws java.sql.SQLException
    {
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    boolean getBoolean(PackedColumn row)
        throws java.sql.SQLException
    {
        throw wrapException(false, SqlErrors.create(-22006));
    }
        
    void setString(Session session, PackedColumn row, String value)
        throws java.sql.SQLException
    {
        // The row receives the text together with this column's precision, scale and type code.
        row.setIntervalString(this, precision, scale, typeCode, value);
    }
        
    /**
     * Setters other than setString reject values with -22006, passed through wrapSetException.
     */
    void setBoolean(PackedColumn row, boolean value)
        throws java.sql.SQLException
    {
        throw wrapSetException(SqlErrors.create(-22006));
    }
        
    void setBigDecimal(PackedColumn row, BigDecimal value)
        throws java.sql.SQLException
    {
        throw wrapSetException(SqlErrors.create(-22006));
    }
        
    void setFloat(PackedColumn row, float value)
        throws java.sql.SQLException
    {
        throw wrapSetException(SqlErrors.create(-22006));
    }
        
    void setDouble(PackedColumn row, double value)
        throws java.sql.SQLException
    {
        throw wrapSetException(SqlErrors.create(-22006));
    }
        
    void setLong(PackedColumn row, long value)
        throws java.sql.SQLException
    {
        throw wrapSetException(SqlErrors.create(-22006));
    }
}
