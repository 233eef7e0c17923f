/*
 * Maps a one-byte BOOLEAN column of a packed row to and from the JDBC getter and setter types.
 * Reads go through PackedColumn.isTrueValue and isNull. Writes go through setBoolean and setNull.
 * Numbers convert as true = 1 and false = 0, and any non-zero input counts as true. Strings are
 * parsed leniently with case and surrounding whitespace ignored. Byte access is rejected with
 * error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class BooleanColumn extends ColumnMeta {
  BooleanColumn(IntMap data, int dataPos, int offset, int fieldCount,
                boolean nullable, int index)
    throws SQLException
  {
    super(data, dataPos, offset, fieldCount, nullable,index);
  }

  protected int getDataLength() { return 1; }
  /**
   * Five characters, the width of "FALSE".
   */
  int getDisplaySize() { return 5; }
  int getTypeId() { return Types.BOOLEAN; }
  String getTypeName() { return "BOOLEAN"; }
  
  String getClassName() throws SQLException {
    return "java.lang.Boolean";
  }
  
  /**
   * A boolean has no byte form, so this always throws the -22006 conversion error, wrapped for a
   * get.
   */
  byte[] getBytes(PackedColumn row) throws SQLException {
    throw wrapException(false, SqlErrors.error(-22006));
  }
  
  String getString(PackedColumn row) throws SQLException {
    if (row.isNull(this, getDataOffset(row)))
      return null;
    else if (row.isTrueValue(this))
      return "TRUE";
    else
      return "FALSE";
  }

  /**
   * Unlike getString and getObject, this tests no null. The result is whatever isTrueValue reports
   * for the row, and the int, long, float and double getters share that behaviour.
   */
  boolean getBoolean(PackedColumn row) throws SQLException {
    return row.isTrueValue(this);
  }

  void setBoolean(PackedColumn row, boolean value) throws SQLException {
    row.setBoolean(this, value);
  }

  int getInt(PackedColumn row) throws SQLException {
    return row.isTrueValue(this) ? 1: 0;
  }

  long getLong(PackedColumn row) throws SQLException {
    return row.isTrueValue(this) ? 1L: 0L;
  }

  /**
   * Any non-zero value is true, so 2 and -1 both store TRUE.
   */
  void setLong(PackedColumn row, long value) throws SQLException {
    row.setBoolean(this, value != 0);
  }

  float getFloat(PackedColumn row) throws SQLException {
    return row.isTrueValue(this) ? 1.f: 0.f;
  }

  /**
   * NaN is not equal to 0, so a NaN argument stores TRUE.
   */
  void setFloat(PackedColumn row, float value) throws SQLException {
    row.setBoolean(this, value != 0);
  }

  double getDouble(PackedColumn row) throws SQLException {
    return row.isTrueValue(this) ? 1.: 0.;
  }

  void setDouble(PackedColumn row, double value) throws SQLException {
    row.setBoolean(this, value != 0);
  }

  /**
   * new BigDecimal(1.0) and new BigDecimal(0.0) give exactly 1 and 0 with scale 0, because those
   * doubles are exact.
   */
  BigDecimal getBigDecimal(PackedColumn row) throws SQLException {
    if (row.isNull(this, getDataOffset(row)))
      return null;
    else if (row.isTrueValue(this))
      return new BigDecimal(1.0);
    else
      return new BigDecimal(0.0);
  }
  
  /**
   * The scale argument is ignored, since the value is always 0 or 1.
   */
  BigDecimal getScaledBigDecimal(PackedColumn row, int scale)
    throws SQLException
  {
    return getBigDecimal(row);
  }

  /**
   * compareTo ignores scale, so 0.00 stores FALSE while 0.5 stores TRUE.
   */
  void setBigDecimal(PackedColumn row, BigDecimal value) throws SQLException {
    if (value == null)
      row.setNull(this);
    else
      row.setBoolean(this, value.compareTo(new BigDecimal(0.0)) != 0);
  }

  boolean isSigned() { return false; }
  
  /**
   * Accepts "1", "0", "TRUE" or "FALSE" in any case, surrounded by optional whitespace. Null input
   * stores SQL NULL. Any other text, including the empty or all-blank string, fails with -22094.
   */
  void setString(Session session, PackedColumn row, String value)
    throws SQLException
  {
    if (value == null)
      row.setNull(this);
    else {
      // The chars come from the connection's allocator and must be handed back in the finally
      // block below, even when parsing throws.
      char[] buf = row.connection.allocator.allocateChars(value.length());
      try {
        value.getChars(0, value.length(), buf, 0);

        // Trims both ends in place. For "  true ", start becomes 2 and end becomes 5, so the
        // trimmed length end - start + 1 is 4 and the TRUE branch matches. For "" or "   ", end
        // falls below start and the length is 0, so no branch matches.
        int start = 0, end = value.length() - 1;
        while (start <= end && Character.isWhitespace(buf[start]))
          ++start;
        while (end >= start && Character.isWhitespace(buf[end]))
          --end;

        if (end - start + 1 == 1
            && Character.toUpperCase(buf[start + 0]) == '1') {
          row.setBoolean(this, true);
        }
        else if (end - start + 1 == 1
            && Character.toUpperCase(buf[start + 0]) == '0') {
          row.setBoolean(this, false);
        }
        else if (end - start + 1 == 4
            && Character.toUpperCase(buf[start + 0]) == 'T'
            && Character.toUpperCase(buf[start + 1]) == 'R'
            && Character.toUpperCase(buf[start + 2]) == 'U'
            && Character.toUpperCase(buf[start + 3]) == 'E') {
          row.setBoolean(this, true);
        }
        else if (end - start + 1 == 5
            && Character.toUpperCase(buf[start + 0]) == 'F'
            && Character.toUpperCase(buf[start + 1]) == 'A'
            && Character.toUpperCase(buf[start + 2]) == 'L'
            && Character.toUpperCase(buf[start + 3]) == 'S'
            && Character.toUpperCase(buf[start + 4]) == 'E') {
          row.setBoolean(this, false);
        }
        else {
          // The original untrimmed input goes into the message, in quotes.
          String valueString = "\"" + value + "\"";
          SQLException failure =
            SqlErrors.conversionError(-22094, "java.lang.String", valueString, "BOOLEAN");
          throw wrapSetException(failure);
        }
      } finally {
        row.connection.allocator.releaseChars(buf);
      }
    }
  }
  
  /**
   * Returns the shared Boolean constants rather than new instances, and null only when the row
   * marks this column as null.
   */
  Object getObject(Session session, PackedColumn row) throws SQLException {
    if (row.isNull(this, getDataOffset(row)))
      return null;
    else
      return getBoolean(row) ? Boolean.TRUE : Boolean.FALSE;
  }
}
