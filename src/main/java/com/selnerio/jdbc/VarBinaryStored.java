/*
 * VARBINARY column that keeps its actual byte count in a small DECIMAL field placed directly after
 * the column's data. The field is sized at construction from the digit count of the declared
 * maximum. When the row uses the new protocol, the length is instead derived from the row's
 * offsets. Setters write the bytes through PackedColumn and then store the count. Getters return
 * bytes, hex text or a stream, and numeric conversion is rejected.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

class VarBinaryStored extends BinaryColumn {
  private int maxLength;
  private DecimalType storage;
  
  VarBinaryStored(IntMap data, int dataPos, int offset, int fieldCount,
                  boolean nullable, int index) throws SQLException {
    super(data, dataPos, offset, fieldCount, nullable, index);
    assert(fieldCount >= 2);
    assert(fieldCount >= 3);
    assert(fieldCount >= 1);

    // The declared maximum length is the second entry after offset.
    maxLength = data.getInt(offset + 1 + 1);

    // Number of digits needed to hold the maximum length
    int spacePrecision = SqlErrors.precisionOf(maxLength);

    // A maximum that needs more than 5 digits, or none, fails with -22080. For example, 4000 needs
    // 4 digits and is accepted, while 100000 needs 6 and is rejected.
    if (spacePrecision > 5 || spacePrecision < 1)
      throw SqlErrors.errorWithTypeAndValue(-22080, "BINARY", Integer.toString(maxLength));

    storage = new DecimalType(spacePrecision, 0);

    relocatable = true;
  }

  /**
   * The length field's offset is this column's data offset plus the length of the column's own
   * data, taken without the length field, so the field sits just after the column's own bytes.
   */
  void setVariableIndex(int varIndex, int dataOffset) {
    assert(dataOffset >= 0);
    super.setVariableIndex(varIndex, dataOffset);
    storage.setVariableIndex(varIndex, dataOffset + super.getDataLength());
  }

  /**
   * Returns 1 once a variable index is assigned. Until then it returns the full data length,
   * length field included.
   */
  int getScale() {
    return variableIndex >= 0? 1: getDataLength();
  }

  /**
   * Includes the length field's size. storage stays null until this constructor assigns it, so
   * this method must cope with null if it is called during superclass construction.
   */
  protected int getDataLength()
  {
    int length = super.getDataLength();

    if (storage != null)
      length += storage.getDataLength();
    
    return length;
  }
  
  /**
   * In the new protocol, the offsets give the length and the stored field is not read. Start 10
   * and end 14 give 14 - 11 = 3 bytes.
   */
  private int readLength(PackedColumn row) throws SQLException {
    if (row.isNewProtocol()) {
      int variableStart = getDataOffset(row);
      int variableEnd = row.getRowInt(variableIndex + 1 + 1);
      return variableEnd - (variableStart + 1);
    }

    try {
      return storage.getInt(row);
    } catch (SQLException e) {
      // A failed read of the length field escapes as an unchecked exception wrapped with this
      // class.
      throw SqlErrors.wrapUnchecked(getClass(), e);
    }
  }

  /**
   * Stores the byte count in the DECIMAL field that readLength reads under the older protocol.
   */
  private void recordLength(PackedColumn row, int length) throws SQLException {
    storage.setIntAsLong(row, length);    
  }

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
   * Binary data has no numeric form, so every numeric getter throws -22006.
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
    // The length is recorded only after the bytes are written, and only for non-null values.
    row.setBytes(this, maxLength, value);
    if (value != null)
      recordLength(row, value.length);
  }

  void setString(Session session, PackedColumn row, String value)
    throws SQLException
  {
    // The hex text is stored as half its ASCII byte count, so "0AFF" records 2.
    row.setHexString(this, maxLength, value);
    if (value != null)
      recordLength(row, SqlErrors.asciiBytes(value).length / 2);
  }
  
  void setBinaryStream(Session session, PackedColumn row,
                       InputStream stream, int length)
    throws SQLException
  {
    // A negative result from the stream write leaves the stored length unchanged.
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
