/*
 * Reads and writes a REAL or DOUBLE column as raw IEEE bit patterns, 32-bit when sizeCode is below
 * 8 and 64-bit otherwise. Before a write, a negative value has every bit but the sign flipped, and
 * reads flip them back. This makes the signed-integer order of the stored patterns match numeric
 * order, so -2.0 sorts below -1.0. The other setters and getters funnel into setFloat/setDouble
 * and getFloat/getDouble, which pick the width from sizeCode.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class FloatType extends LobAccessorBase {
    /**
     * Size of the data.
     */
    protected int    sizeCode;
    /**
     * Scale of the data.
     */
    protected int    scale;

    private final int COL_FIXED_ATTRIB_OFFSET = 1;

    FloatType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index) 
    {
      super(data,dataPos,offset,fieldCount,nullable,index);
      assert fieldCount>=2 && fieldCount>=3 && fieldCount>=1;

      int ix = offset+COL_FIXED_ATTRIB_OFFSET;

      sizeCode  = data.getInt(ix + 1);
      scale     = data.getInt(ix + 2);
    }

    public int getDataLength() {
        return sizeCode;
    }

    long getLong(PackedColumn packedCol) throws SQLException
    {
      double d=getDouble(packedCol);
      // NaN fails both comparisons and so reaches the zero substitution below; stored values
      // beyond the long range are rejected with -22047.
      if (d>Long.MAX_VALUE || d<Long.MIN_VALUE) {
        throw wrapError(DriverUtil.error(-22047));
      }
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        d=0.0;
      }
      long l = (long)d;
      // l is widened back to double for the test, so 2.5 returns 2 with a -22040 warning added,
      // while 3.0 returns 3 silently.
      if (l!=d) {
        warnings.addWarning(DriverUtil.toWarning(wrapError(DriverUtil.error(-22040))));
      }
      return l;
    }
    void setLong(PackedColumn packedCol, long val) throws SQLException
    {
      // Going through setFloat, a long in a column with sizeCode below 8 keeps only float
      // precision, so 16777217 is stored as 16777216.
      if (sizeCode < 8) {
        setFloat(packedCol, val);
      }
      else {
        setDouble(packedCol, val);
      }
    }
    void setFloat(PackedColumn packedCol, float val) throws SQLException
    {
      if (Float.isInfinite(val) || Float.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      if (sizeCode < 8) {
        int bits = Float.floatToIntBits(val);
        if ((bits&0x80000000)!=0) {
          // XOR with 0x7FFFFFFF is its own inverse, so getFloat undoes it with the same step.
          bits^=0x7FFFFFFF; // Invert all bits but the sign bit
        }
        packedCol.setIntValue(this,getDataOffset(packedCol),sizeCode,bits);
      }
      else {
        setDouble(packedCol, val);
      }
    }
    void setDouble(PackedColumn packedCol, double val) throws SQLException
    {
      if (Double.isInfinite(val) || Double.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      if (sizeCode < 8) {
        // A double beyond float range becomes infinite in this cast, and setFloat then rejects it
        // with -22047.
        setFloat(packedCol, (float)val);
      }
      else {
        long bits = Double.doubleToLongBits(val);
        if ((bits&0x8000000000000000L)!=0) {
          bits^=0x7FFFFFFFFFFFFFFFL; // Invert all bits but the sign bit
        }
        packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,bits);
      }
    }
    void setBigDecimal(PackedColumn packedCol, BigDecimal val) throws SQLException
    {
      if (val != null) {
        if (sizeCode < 8) {
          // floatValue and doubleValue round to the nearest float or double and give infinity when
          // the value is too large, which the setters then reject.
          setFloat(packedCol, val.floatValue());
        }
        else {
          setDouble(packedCol, val.doubleValue());
        }
      }
      else {
        packedCol.setNull(this);
      }
    }
    void setString(Session session, PackedColumn packedCol, String val) throws SQLException
    {
      if (val != null) {
        try {
          if (sizeCode < 8) {
            // Float.valueOf also accepts "NaN", "Infinity" and exponents such as "1e3"; NaN and
            // Infinity then fail with -22047, which the catch below turns into a conversion error
            // naming the text.
            setFloat(packedCol, Float.valueOf(val).floatValue());
          }
          else {
            setDouble(packedCol, Double.valueOf(val).doubleValue());
          }
        } catch (NumberFormatException e) {
          // Text that is not a number at all, such as "abc", gets -22038 with the text instead.
          throw DriverUtil.errorWithMessage(-22038,val);
        } catch (SQLException e) {
          if (e.getErrorCode()==-22047) {
            throw DriverUtil.conversionError(val,typeCode,e.getMessage());
          }
          throw e;
        }
      }
      else {
        packedCol.setNull(this);
      }
    }

    int getMaxLength()
    {
      if (sizeCode < 8) {
        // 8 or 16, which getDisplaySize raises by 7 to 15 or 23.
        return 8;
      }
      return 16;
    }
    int getFixedSize()
    {
      return 0;
    }
    int getDisplaySize() throws SQLException
    {
       return getMaxLength()+7;
    }
    int getTypeId() throws SQLException
    {
            if (sizeCode < 8) {
                return Types.REAL;
            }
            return Types.DOUBLE;
    }
    String getTypeName() throws SQLException
    {
      if (sizeCode < 8) {
        return "REAL";
      }
      return "DOUBLE PRECISION";
    }
    Object getObject(Session session, PackedColumn packedCol) throws SQLException {
        if (packedCol.isNull(this,getDataOffset(packedCol))) {
          return null;
        }
        if (sizeCode < 8) {
          return new Float(getFloat(packedCol));
        }
        return new Double(getDouble(packedCol));
    }
    String getClassName()  throws SQLException {
      if (sizeCode < 8) {
        return "java.lang.Float";
      }
      return "java.lang.Double";
    }

    String getString(PackedColumn packedCol)  throws SQLException {
      // A NULL column yields null here, whereas getFloat and getDouble return zero for it.
      if (packedCol.isNull(this,getDataOffset(packedCol))) {
        return null;
      }
      if (sizeCode < 8) {
        return String.valueOf(getFloat(packedCol));
      }
      return String.valueOf(getDouble(packedCol));
    }

    float getFloat(PackedColumn packedCol)  throws SQLException
    {
      if (sizeCode >= 8) {
        return (float)getDouble(packedCol);
      }
      else {
        if (packedCol.isNull(this,getDataOffset(packedCol))) {
          return 0.0F;
        }
        else {
          // The pattern is read back at sizeCode width, and the sign adjustment is reversed before
          // the bits are reinterpreted as a float.
          int d = packedCol.getIntValue(getDataOffset(packedCol),sizeCode);
          if ((d&0x80000000)!=0) {
            d^=0x7FFFFFFF; // Invert all bits but the sign bit
          }
          return Float.intBitsToFloat(d);
        }
      }
    }
    double getDouble(PackedColumn packedCol)  throws SQLException
    {
      if (sizeCode < 8) {
        return getFloat(packedCol);
      }
      else {
        if (packedCol.isNull(this,getDataOffset(packedCol))) {
          return 0.0;
        }
        else {
          long d = packedCol.getLongBits(getDataOffset(packedCol),sizeCode);
          if ((d&0x8000000000000000L)!=0) {
            d^=0x7FFFFFFFFFFFFFFFL; // Invert all bits but the sign bit
          }
          return Double.longBitsToDouble(d);
        }
      }
    }

    boolean getBoolean(PackedColumn packedCol)  throws SQLException
    {
      double value = getDouble(packedCol);
      // Zero gives false, including -0.0 and a NULL column read as 0.0; NaN is not equal to zero
      // and gives true.
      if (value == 0) {
        return false;
      }
      return true;
    }
    protected BigDecimal getBigDecimalFromString(PackedColumn packedCol)  throws SQLException
    {
      BigDecimal retVal = null;
      if (!packedCol.isNull(this,getDataOffset(packedCol))) {
        double value = getDouble(packedCol);
        // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625; a NULL column gives null.
        retVal = new BigDecimal(value);
      }
      return retVal;
    }
}
