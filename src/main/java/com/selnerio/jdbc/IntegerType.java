/*
 * Stores an integer column as a long packed into sizeCode bytes, written by writeLongValue and
 * read back with getLongBits. The describing methods clear the lowest bit of sizeCode, so 2 or 3
 * act as SMALLINT, 4 or 5 as INTEGER and 8 or 9 as BIGINT. Float, double, BigDecimal and string
 * writes all reduce their value to a long first. Write failures with SQLState 22001 or 22003 are
 * rethrown wrapped, and any other becomes -22046 with the original state and code appended.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class IntegerType extends LobAccessorBase {
    /**
     * Size of the data.
     */
    protected int    sizeCode;

    private final int COL_FIXED_ATTRIB_OFFSET = 1;

    IntegerType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index) 
    {
      super(data,dataPos,offset,fieldCount,nullable,index);
      assert fieldCount>=2 && fieldCount>=3 && fieldCount>=1;

      int ix = offset+COL_FIXED_ATTRIB_OFFSET;

      sizeCode  = data.getInt(ix + 1);
    }

    /**
     * typeCode stays 0 here; it is read only when building conversion error messages.
     */
    IntegerType(int sizeCode)
    {
      this.sizeCode = sizeCode;
    }

    /**
     * sizeCode also serves as the column's data length.
     */
    protected int getDataLength() {
        return sizeCode;
    }

    long getLong(PackedColumn packedCol) throws SQLException
    {
      if (packedCol.isNull(this, getDataOffset(packedCol))) {
        // A NULL column reads as 0, so callers that must tell NULL from zero check isNull
        // themselves.
        return 0;
      }
      return packedCol.getLongBits(getDataOffset(packedCol),sizeCode);
    }

    void setLong(PackedColumn packedCol, long val) throws SQLException {
      // No range check happens here; whether a long too wide for sizeCode is refused is up to
      // writeLongValue.
      packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,val);
    }
    void setFloat(PackedColumn packedCol, float val) throws SQLException {
      if (Float.isInfinite(val) || Float.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      // The (long) cast saturates instead of failing, so 64-bit sizes need this check; 1e19f would
      // otherwise store Long.MAX_VALUE. Long.MAX_VALUE widens to 2^63, itself out of range, hence >=.
      // Narrower sizes rely on writeLongValue to report overflow.
      // The cast truncates toward zero: 2.9 stores 2 and -2.9 stores -2.
      if (sizeCode>=8) {
        if (val>=Long.MAX_VALUE || val<Long.MIN_VALUE) {
          throw wrapError(DriverUtil.error(-22047));
        }
      }
      try {
        packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,(long)val);
      } catch (SQLException e) {
        if (e.getSQLState().equals("22001") ||
            e.getSQLState().equals("22003")) {
          throw wrapError(e);
        }
        else {
          // The message keeps the original text with its state and code, so a failure "x" with
          // SQLState 08S01 and code -1 reads "x (08S01,-1)".
          throw wrapError(DriverUtil.errorWithMessage(-22046,
                  e.getMessage()+" ("+e.getSQLState()+","+e.getErrorCode()+")"));
        }
      }
    }
    void setDouble(PackedColumn packedCol, double val) throws SQLException {
      if (Double.isInfinite(val) || Double.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      if (sizeCode>=8) {
        // For a double, Long.MIN_VALUE is exactly -2^63, so it passes this check and stores
        // Long.MIN_VALUE.
        if (val>=Long.MAX_VALUE || val<Long.MIN_VALUE) {
          throw wrapError(DriverUtil.error(-22047));
        }
      }
      try {
        packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,(long)val);
      } catch (SQLException e) {
        if (e.getSQLState().equals("22001") ||
            e.getSQLState().equals("22003")) {
          throw wrapError(e);
        }
        else {
          throw wrapError(DriverUtil.errorWithMessage(-22046,
                  e.getMessage()+" ("+e.getSQLState()+","+e.getErrorCode()+")"));
        }
      }
    }
    void setBigDecimal(PackedColumn packedCol, BigDecimal val) throws SQLException {
      if (val != null) {
        // longValue drops any fraction and, past 64 bits, would keep only the low 64 bits, so a
        // value whose whole part needs more than 64 bits is out of range, as in setDouble.
        if (val.toBigInteger().bitLength() > 63) {
          // toBigInteger truncates first, so 9223372036854775807.9 passes and stores
          // Long.MAX_VALUE, while 2^63 has bitLength 64 and is rejected; -2^63 has bitLength 63
          // and passes.
          throw wrapError(DriverUtil.error(-22047));
        }
        try {
          packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,val.longValue());
        } catch (SQLException e) {
          if (e.getSQLState().equals("22001") ||
              e.getSQLState().equals("22003")) {
            throw wrapError(e);
          }
          else {
            throw wrapError(DriverUtil.errorWithMessage(-22046,
                    e.getMessage()+" ("+e.getSQLState()+","+e.getErrorCode()+")"));
          }
        }
      }
      else {
        packedCol.setNull(this);
      }
    }
    void setString(Session session, PackedColumn packedCol, String val) throws SQLException {
      // session is not used; the work is shared with setStringValue.
      setStringValue(packedCol, val);
    }
    void setStringValue(PackedColumn packedCol, String val) throws SQLException {
      if (val != null) {
        try {
          try {
            // The exact long parse runs first so every digit is kept; via double, 9007199254740993
            // would become 9007199254740992. The double fallback through setDouble accepts "12.7"
            // or "1e3", truncating them to 12 and 1000, and rejects values past the 64-bit range.
            packedCol.writeLongValue(this,getDataOffset(packedCol),sizeCode,Long.valueOf(val).longValue());
          } catch (NumberFormatException e) {
            try {
              setDouble(packedCol,Double.valueOf(val).doubleValue());
            } catch (NumberFormatException f) {
              // Text that is neither a long nor a double, such as "abc", becomes a conversion
              // error with "Not an integer value".
              throw DriverUtil.conversionError(val,typeCode,"Not an integer value");
            }
          }
        } catch (SQLException e) {
          // Only -22047, raised by setDouble's infinity and range checks, is turned into a
          // conversion error naming the text; "1e30" for a BIGINT column ends here, and other
          // failures pass through unchanged.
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

    int getMaxLength() {
        // Clearing the low bit maps 3 to 2, 5 to 4 and 9 to 8; the results are the digit counts of
        // the largest values, 32767, 2147483647 and 9223372036854775807.
        switch (sizeCode & ~1) {
            case 2:
                return 5;
            case 4:
                return 10;
            default:
                assert sizeCode==8 || sizeCode==9;
                return 19;
        }
    }
    int getFixedSize() {
        return 0;
    }
    int getDisplaySize() throws SQLException
    {
        // One more character for a minus sign gives 6, 11 or 20.
        return getMaxLength()+1;
    }
    int getTypeId() throws SQLException
    {
        // Unlike getMaxLength, which only asserts, a size such as 6 or 7 lands in default and
        // throws -22046.
        switch (sizeCode & ~1) {
            case 2: // Short
                return Types.SMALLINT;
            case 4: // Integer
                return Types.INTEGER;
            case 8: // Long
                return Types.BIGINT;
            default:
                throw wrapError(DriverUtil.error(-22046));
        }
    }
    String getTypeName() throws SQLException
    {
        switch (sizeCode & ~1) {
            case 2: // Short
                return "SMALLINT";
            case 4: // Integer
                return "INTEGER";
            case 8: // Long
                return "BIGINT";
            default:
                throw wrapError(DriverUtil.error(-22046));
        }
    }
    Object getObject(Session session, PackedColumn packedCol) throws SQLException {
        if (packedCol.isNull(this,getDataOffset(packedCol))) {
          return null;
        }
        switch (sizeCode & ~1) {
            case 2: // Short
                // getInt's result is narrowed to short for sizes 2 and 3.
                return new Short((short)getInt(packedCol));
            case 4: // Integer
                return new Integer(getInt(packedCol));
            case 8: // Long
                return new Long(getLong(packedCol));
            default:
                throw wrapError(DriverUtil.error(-22046));
        }
    }
    String getClassName()  throws SQLException
    {
        switch (sizeCode & ~1) {
            case 2: // Short
                return "java.lang.Short";
            case 4: // Integer
                return "java.lang.Integer";
            case 8: // Long
                return "java.lang.Long";
            default:
                throw wrapError(DriverUtil.error(-22046));
        }  
    }

    String getString(PackedColumn packedCol)  throws SQLException
    {
      if (packedCol.isNull(this,getDataOffset(packedCol))) {
        return null;
      }
      long val = packedCol.getLongBits(getDataOffset(packedCol),sizeCode);
      return String.valueOf(val);
    }

    float getFloat(PackedColumn packedCol)  throws SQLException
    {
      if (packedCol.isNull(this,getDataOffset(packedCol))) {
        return 0.0F;
      }
      long val = packedCol.getLongBits(getDataOffset(packedCol),sizeCode);
      // A float keeps 24 significant bits, so 16777217 reads as 16777216.0.
      return new Long(val).floatValue();
    }
    double getDouble(PackedColumn packedCol)  throws SQLException
    {
      if (packedCol.isNull(this,getDataOffset(packedCol))) {
        return 0.0;
      }
      long val = packedCol.getLongBits(getDataOffset(packedCol),sizeCode);
      // A double holds integers exactly only up to 2^53, so 9007199254740993 reads as
      // 9007199254740992.0.
      return new Long(val).doubleValue();
    }
}
