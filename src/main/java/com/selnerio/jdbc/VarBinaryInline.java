/*
 * VARBINARY column whose byte count is not stored as a field. The row holds offsets, and the
 * payload runs from this column's data offset to the int stored at variableIndex + 2, minus one
 * byte. Getters return the payload as bytes, as a hex string or as a stream. Setters write through
 * PackedColumn up to the declared maximum length, read from the column description. Numeric
 * conversion is rejected.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class VarBinaryInline extends BinaryColumn {
  private int maxLength;
  
  VarBinaryInline(IntMap data, int dataPos, int offset, int fieldCount,
                  boolean nullable, int index) throws SQLException {
    super(data, dataPos, offset, fieldCount, nullable,index);
    assert(fieldCount >= 2);
    // The fieldCount >= 3 check is the strongest of these three and implies the other two.
    assert(fieldCount >= 3);
    assert(fieldCount >= 1);

    // The declared maximum length is the second entry after offset.
    maxLength = data.getInt(offset + 1 + 1);
    // Marks the column's data as movable within the row.
    relocatable = true;
  }

  void setVariableIndex(int varIndex, int dataOffset) {
    assert(dataOffset >= 0);
    super.setVariableIndex(varIndex, dataOffset);
  }

  int getScale() { return 1; }

  /**
   * End offset minus start offset. With a start of 10 and an end of 14, the result is 4.
   */
  int getRowDataLength(PackedColumn row) {
    int variableStart = getDataOffset(row);
    int variableEnd = row.getRowInt(variableIndex + 1 + 1);
    return variableEnd - variableStart;
  }

  /**
   * One less than the span between offsets, so a span of 4 gives 3 payload bytes.
   */
  int readLength(PackedColumn row) {
    return getRowDataLength(row) - 1;
  }

  /**
   * The body is empty. Inline lengths come back from the offset pair, not from separate storage.
   */
  private void recordLength(PackedColumn row, int length) throws SQLException {}

  /**
   * Two hex characters per byte, so a maximum of 16 bytes shows as 32 characters.
   */
  int getDisplaySize() {
    return 2 * maxLength;
  }

  int getTypeId() {
    return Types.VARBINARY;
  }
  
  String getTypeName() {
    return "BINARY VARYING(" + maxLength + ")";
  }
  
  /**
   * Returns a fresh byte array of readLength bytes, as getBytes does.
   */
  Object getObject(Session session, PackedColumn row) throws SQLException {
    return row.getBytes(this, readLength(row));
  }

  String getClassName() throws SQLException {
    return "[B";
  }
  
  byte[] getBytes(PackedColumn row) throws SQLException {
    return row.getBytes(this, readLength(row));
  }

  String getString(PackedColumn row) throws SQLException {
    return row.getHexString(this, readLength(row));
  }

  InputStream getBinaryStream(Session session, PackedColumn row)
    throws SQLException
  {
    return row.openStream(session, this, readLength(row), 1);
  }

  /**
   * All numeric conversions of binary data throw the -22006 error.
   */
  float getFloat(PackedColumn row) throws SQLException {
    throw wrapException(false, SqlErrors.error(-22006));
  }
  
  double getDouble(PackedColumn row) throws SQLException {
    throw wrapException(false, SqlErrors.error(-22006));
  }

  BigDecimal getBigDecimal(PackedColumn row) throws SQLException {
    throw wrapException(false, SqlErrors.error(-22006));
  }
  
  BigDecimal getScaledBigDecimal(PackedColumn row, int scale)
    throws SQLException
  {
    throw wrapException(false, SqlErrors.error(-22006));
  }
  
  boolean isCaseSensitive() {
    return false;
  }
  
  boolean isSigned() {
    return false;
  }
  
  void setBytes(Session session, PackedColumn row, byte[] value)
    throws SQLException
  {
    row.setBytes(this, maxLength, value);
    if (value != null)
      recordLength(row, value.length);
  }

  void setString(Session session, PackedColumn row, String value)
    throws SQLException
  {
    // The recorded length is half the ASCII byte count of the hex text, so "0AFF" counts as 2
    // bytes.
    row.setHexString(this, maxLength, value);
    if (value != null)
      recordLength(row, SqlErrors.asciiBytes(value).length / 2);
  }
  
  void setBinaryStream(Session session, PackedColumn row,
                       InputStream stream, int length)
    throws SQLException
  {
    // A negative result from the stream write means no length is recorded.
    length = row.setStreamChecked(this, maxLength, stream, length, 3);
    if (length >= 0)
      recordLength(row, length);
  }

  void setBinaryStreamNoLength(Session session, PackedColumn row,
                       InputStream stream)
    throws SQLException

  {
    int length = row.setStream(this, maxLength, stream, 3);
    if (length >= 0)
      recordLength(row, length);
  }
  
}
