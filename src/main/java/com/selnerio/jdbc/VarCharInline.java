/*
 * VARCHAR column, national or not, whose length is implied by row offsets rather than stored as a
 * field. The byte span runs from the column's data offset to the int at variableIndex + 2.
 * Character count is that span minus one, divided by the character size.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

class VarCharInline extends FixedCharacterType
{
  VarCharInline(IntMap data, int dataPos, int offset, int fieldCount,
                boolean nullable, int index,
                boolean isNational)
    throws SQLException
  {
    super(data, dataPos, offset, fieldCount, nullable,
          index,isNational);
    relocatable = true;
  }

  int getScale() { return 1; }
  /**
   * Precision reports the fixed data length from the superclass.
   */
  int getPrecision() { return getDataLength(); }

  protected int getRowDataLength(PackedColumn row) {
    int variableStart = getDataOffset(row);
    int variableEnd = row.getRowInt(variableIndex + 1 + 1);
    return variableEnd - variableStart;
  }

  String getTypeName() {
    return (national? "NATIONAL ": "") + "CHARACTER VARYING(" + length + ")";
  }

  /**
   * A 9-byte span with a character size of 2 gives (9 - 1) / 2 = 4 characters.
   */
  protected int charLength(PackedColumn row) throws SQLException {
    return (getRowDataLength(row) - 1) / charSize;
  }

  int getTypeId() { return Types.VARCHAR; }
}
