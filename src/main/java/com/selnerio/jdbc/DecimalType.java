/*
 * Describes and converts one column whose value PackedColumn holds in decimal form, reading
 * precision and scale from the IntMap descriptor at construction. The inherited typeCode, with
 * domainId for codes 3 and 28, picks the SQL type, type name, display size, Java class and the
 * boxed object getObject builds. Float, double and BigDecimal writes go through setDecimalString
 * as text, and a failure with SQLState 22001 becomes -22047 while any other becomes -22046. Reads
 * hand precision to PackedColumn, and getString also passes a scale code.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Accessor for a column read and written through PackedColumn's decimal routines. typeCode
 * chooses the reported SQL type, type name and Java class.
 */
class DecimalType extends LobAccessorBase {
    /**
     * Precision (total number of digits).
     */
    protected int    precision;
    /**
     * Scale (number of digits after the decimal point).
     */
    protected int    scale;

    private final int COL_FIXED_ATTRIB_OFFSET = 1;

    DecimalType(IntMap data, int dataPos, int offset, int fieldCount, boolean nullable, int index)
    {
      super(data,dataPos,offset,fieldCount,nullable,index);
      assert fieldCount>=2 && fieldCount>=3 && fieldCount>=1;

      // Fixed attributes start one slot past offset: slot 0 holds the type code (typeCode), 1 the
      // precision, 2 the scale and 7 the domain (domainId). A descriptor of fewer than 8 fields
      // leaves domainId 0, so the byte and boolean tests never match and codes 3 and 28 fall back
      // to the precision rules.
      int ix = offset+COL_FIXED_ATTRIB_OFFSET;

      precision = data.getInt(ix + 1);
      scale     = data.getInt(ix + 2);
    }

    /**
     * Holds only precision and scale. typeCode stays 0, so the type-describing methods end in the
     * -22046 default and getString passes scale -2.
     */
    DecimalType(int precision, int scale)
    {
      this.precision = precision;
      this.scale = scale;
    }

    /**
     * The storage length depends only on precision, through DriverUtil.decimalLength; scale never
     * changes it.
     */
    public int getDataLength() {
        return DriverUtil.decimalLength(precision);
    }

    long getLong(PackedColumn packedCol) throws SQLException
    {
      return packedCol.getLongValue(this, precision);
    }
    void setLong(PackedColumn packedCol, long val) throws SQLException {
      // Unlike the other setters, errors from setLongValue reach the caller unchanged rather than
      // being remapped.
      packedCol.setLongValue(this,val);
    }
    void setFloat(PackedColumn packedCol, float val) throws SQLException
    {
      // Infinity and NaN are rejected up front with -22047, the code also used for values that do
      // not fit, because String.valueOf would give "Infinity" or "NaN" rather than digits.
      if (Float.isInfinite(val) || Float.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      try {
        // Float.toString writes as many digits as needed to tell the float apart from its
        // neighbours, so 0.1f is written as "0.1"; magnitudes from 10^7 up or below 10^-3 come out
        // in E notation, such as "1.0E7".
        packedCol.setDecimalString(this,String.valueOf(val));
      } catch (SQLException e) {
        // Only SQLState 22001 becomes -22047; every other failure is reported as -22046, and the
        // caught exception itself is not passed on.
        if (e.getSQLState().equals("22001")) {
          throw wrapError(DriverUtil.error(-22047));
        }
        else {
          throw wrapError(DriverUtil.error(-22046));
        }
      }
    }
    void setDouble(PackedColumn packedCol, double val) throws SQLException
    {
      if (Double.isInfinite(val) || Double.isNaN(val)) {
        throw wrapError(DriverUtil.error(-22047));
      }
      try {
        // The same text rules hold for doubles: 0.1 is written as "0.1", and 1.0E7 and above use E
        // notation.
        packedCol.setDecimalString(this,String.valueOf(val));
      } catch (SQLException e) {
        if (e.getSQLState().equals("22001")) {
          throw wrapError(DriverUtil.error(-22047));
        }
        else {
          throw wrapError(DriverUtil.error(-22046));
        }
      }
    }
    void setBigDecimal(PackedColumn packedCol, BigDecimal val) throws SQLException
    {
      if (val != null) {
        try {
          // BigDecimal.toString uses E notation when the exponent calls for it, for example new
          // BigDecimal("1E+3") gives "1E+3", so setDecimalString receives that form rather than
          // "1000".
          packedCol.setDecimalString(this,val.toString());
        } catch (SQLException e) {
          if (e.getSQLState().equals("22001")) {
            throw wrapError(DriverUtil.error(-22047));
          }
          else {
            throw wrapError(DriverUtil.error(-22046));
          }
        }
      }
      else {
        packedCol.setNull(this);
      }
    }
    void setString(Session session, PackedColumn packedCol, String val) throws SQLException
    {
      try {
        packedCol.setDecimalString(this,val);
      } catch (SQLException e) {
        // Only error -22039 on codes 6, 7, 29 and 30 is rewritten into a conversion error naming
        // the input text and typeCode; other failures, 22001 included, pass through unchanged,
        // unlike in the numeric setters.
        if (e.getErrorCode()==-22039 &&
          (typeCode==6 || typeCode==7 ||
           typeCode==29 || typeCode==30)) {
          throw DriverUtil.conversionError(val,typeCode,e.getMessage());
        }
        throw e;
      }
    }

    /**
     * getMaxLength reports precision and getFixedSize reports scale, so DECIMAL(10,2) gives 10 and
     * 2.
     */
    int getMaxLength()
    {
      return precision;
    }
    int getFixedSize()
    {
      return scale;
    }
    int getDisplaySize() throws SQLException
    {
        switch (typeCode) {
            case 2:
            case 31:
                // Two characters beyond the digits, so DECIMAL(10,2) displays in 12.
                return precision+2;
            case 3:
            case 28:
                // A boolean domain displays in precision characters alone; other integers get one
                // more, so precision 10 gives 11.
                if (domainId==0xFD) { // Representing boolean
                  return precision;
                }
                else {
                  return precision+1;
                }
            case 4:
            case 8:
            case 9:
            case 10:
                // The approximate codes add seven characters, so precision 15 gives 22.
                return precision+7;
            case 6:
            case 7:
            case 29:
            case 30:
            case 32:
            case 33:
                return precision+1;

            default:
                throw DriverUtil.error(-22046);
        }
    }
    int getTypeId() throws SQLException
    {
        switch (typeCode) {
          case 2:
            return Types.DECIMAL;
          case 3:
          case 28:
            if (domainId==0xFB) { // Representing byte
                return Types.TINYINT;
            }
            else if (domainId==0xFD) { // Representing boolean
                return Types.BIT;
            }
            else {
                // Without a byte or boolean domain, precision picks the type: 4 gives SMALLINT, 5
                // to 9 INTEGER, 10 to 18 BIGINT and 19 or more DECIMAL.
                if (precision < 5)
                  return Types.SMALLINT;
                else if (precision < 10)
                  return Types.INTEGER;
                else if (precision < 19)
                  return Types.BIGINT;
                else
                  return Types.DECIMAL;
            }
          case 4:
            return Types.DECIMAL;
          case 6:
          case 29:
            return Types.INTEGER;
          case 7:
          case 30:
            return Types.SMALLINT;
          case 8:
            return Types.FLOAT;
          case 9:
            return Types.REAL;
          case 10:
            return Types.DOUBLE;
          case 31:
            return Types.NUMERIC;
          case 32:
          case 33:
            return Types.BIGINT;
          default:
            throw DriverUtil.error(-22046);
        }
    }
    String getTypeName() throws SQLException
    {
        switch (typeCode) {
          case 2:
            // Precision and scale go into the name, so precision 10 and scale 2 give
            // "DECIMAL(10,2)"; code 31 builds the same form as NUMERIC.
            return new StringBuffer().append("DECIMAL(").append(precision).append(",").append(scale).append(")").toString();
          case 3:
          case 28:
            if (domainId==0xFB) { // Representing byte
                return "ODBC.TINYINT";
            }
            else if (domainId==0xFD) { // Representing boolean
                return "ODBC.BIT";
            }
            else {
                return new StringBuffer().append("INTEGER(").append(precision).append(")").toString();
            }
          case 4:
            return new StringBuffer().append("FLOAT(").append(precision).append(")").toString();
          case 6:
          case 29:
            return "INTEGER";
          case 7:
          case 30:
            return "SMALLINT";
          case 8:
            return "FLOAT";
          case 9:
            return "REAL";
          case 10:
            return "DOUBLE PRECISION";
          case 31:
            return new StringBuffer().append("NUMERIC(").append(precision).append(",").append(scale).append(")").toString();
          case 32:
          case 33:
            return "BIGINT";
          default:
            throw DriverUtil.error(-22046);
        }
    }
    Object getObject(Session session, PackedColumn packedCol) throws SQLException {
        // The NULL test comes first, so a NULL column yields null and none of the typed getters
        // below is called.
        if (packedCol.isNull(this,getDataOffset(packedCol))) {
          return null;
        }
        switch (typeCode) {
          case 2:
          case 31:
            return getBigDecimal(packedCol);
          case 3:
          case 28:
            if (domainId==0xFB) { // Representing byte
                return new Integer(getInt(packedCol));
            }
            else if (domainId==0xFD) { // Representing boolean
                return new Boolean(getBoolean(packedCol));
            }
            else {
                // Precision 9 gives an Integer, 18 a Long, and 19 or more a BigInteger parsed from
                // getString, which passes scale -2 for these codes.
                if (precision < 10)
                  return new Integer(getInt(packedCol));
                else if (precision < 19)
                  return new Long(getLong(packedCol));
                else
                  return new BigInteger(getString(packedCol));
            }
          case 4:
            return getBigDecimal(packedCol); // Return a BigDecimal
          case 6:
          case 30:
            return new Integer(getInt(packedCol));
          case 7:
            return new Short((short)getInt(packedCol));
          case 8:
          case 10:
            return new Double(getDouble(packedCol));
          case 9:
            return new Float(getFloat(packedCol));
          case 29:
            return new Long(getLong(packedCol));
          case 32:
            return new Long(getLong(packedCol));
          case 33:
            // Code 33 is also built from getString's text with scale -2, since that code falls to
            // the default branch there.
            return new BigInteger(getString(packedCol));
          default:
            throw wrapError(DriverUtil.error(-22046));
        }
    }
    String getClassName()  throws SQLException
    {
        // Each code maps to the class getObject builds for it, so the two switches have to change
        // together.
        switch (typeCode) {
          case 2:
          case 31:
            return "java.math.BigDecimal";
          case 3:
          case 28:
            if (domainId==0xFB) { // Representing byte
                return "java.lang.Integer";
            }
            else if (domainId==0xFD) { // Representing boolean
                return "java.lang.Boolean";
            }
            else {
                if (precision < 10)
                  return "java.lang.Integer";
                else if (precision < 19)
                  return "java.lang.Long";
                else
                  return "java.math.BigInteger";
            }
          case 4:
            return "java.math.BigDecimal";
          case 6:
          case 30:
            return "java.lang.Integer";
          case 7:
            return "java.lang.Short";
          case 8:
          case 10:
            return "java.lang.Double";
          case 9:
            return "java.lang.Float";
          case 32:
            return "java.lang.Long";
          case 29:
            return "java.lang.Long";
          case 33:
            return "java.math.BigInteger";
          default:
            throw DriverUtil.error(-22046);
        }  
    }

    String getString(PackedColumn packedCol)  throws SQLException
    {
      // This local scale hides the field: codes 2 and 31 pass the column's scale, codes 4, 8, 9
      // and 10 pass -1, and every other code passes -2, and getDecimal receives that value along
      // with precision.
      int scale;
      switch (typeCode) {
        case 2:
        case 31:
          scale = this.scale;
          break;
        case 4:
        case 8:
        case 9:
        case 10:
          scale = -1;
          break;
        default:
          scale = -2;
          break;
      }
      return packedCol.getDecimal(this, precision, scale);
    }

    float getFloat(PackedColumn packedCol)  throws SQLException
    {
      // The value is read as a double and narrowed, so digits beyond float precision are lost.
      return (float)packedCol.getDoubleValue(this, precision);
    }
    double getDouble(PackedColumn packedCol)  throws SQLException
    {
      return packedCol.getDoubleValue(this, precision);
    }
}
