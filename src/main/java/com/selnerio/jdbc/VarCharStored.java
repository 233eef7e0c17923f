/*
 * VARCHAR column, national or not, that stores its character count in a DECIMAL field placed after
 * the text data. The field is sized from the digit count of the declared length, which must be 1
 * to 5 digits or construction fails with -22080. The superclass fixes the text area. This class
 * adds the length field's size to the data length and turns the stored count into bytes for row
 * reads.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

class VarCharStored extends FixedCharacterType {
  private DecimalType storage = null;

  VarCharStored(IntMap data, int dataPos, int offset, int fieldCount,
                boolean nullable, int index,
                boolean isNational) throws SQLException {
    super(data, dataPos, offset, fieldCount, nullable,
          index,isNational);

    int spacePrecision = SqlErrors.precisionOf(length);

    if (spacePrecision > 5 || spacePrecision < 1)
      throw SqlErrors.errorWithTypeAndValue(-22080, "CHARACTER", Integer.toString(length));
      
    storage = new DecimalType(spacePrecision, 0);
  }

  /**
   * The length field starts right after the superclass's data, at dataOffset plus the superclass
   * data length.
   */
  void setVariableIndex(int varIndex, int dataOffset) {
    assert(dataOffset >= 0);
    super.setVariableIndex(varIndex, dataOffset);
    storage.setVariableIndex(varIndex, dataOffset + super.getDataLength());
  }

  int getScale() { return variableIndex >= 0? 1: getDataLength(); }
  int getPrecision() { return getDataLength(); }

  /**
   * storage is null while the superclass constructor runs, and then only the text length is
   * returned.
   */
  protected int getDataLength()
  {
    int length = super.getDataLength();

    if (storage != null)
      length += storage.getDataLength();
    
    return length;
  }
  
  /**
   * Bytes in use are the stored character count times the character size, so 5 characters at size
   * 2 give 10 bytes.
   */
  protected int getRowDataLength(PackedColumn row)
  {
    return charLength(row) * charSize;
  }

  protected void recordLength(PackedColumn row, int length)
    throws SQLException
  {
    storage.setIntAsLong(row, length);
  }
  
  String getTypeName() {
    return (national? "NATIONAL ": "") + "CHARACTER VARYING(" + length + ")";
  }

  /**
   * For server version 31 or lower, a stored count above the declared length is capped, so a
   * declared 10 with a stored 12 returns 10. A read failure is rethrown unchecked, since this
   * method declares no SQLException.
   */
  protected int charLength(PackedColumn row)
  {
    try {
      int spaceLength = storage.getInt(row);

      if (row.connection.getServerVersion() <= 31 && spaceLength > this.length)
        return this.length;
      else
        return spaceLength;
    } catch (SQLException e) {
      throw SqlErrors.wrapUnchecked(getClass(), e);
    }
  }

  int getTypeId() { return Types.VARCHAR; }
}
