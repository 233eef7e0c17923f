package com.selnerio.jdbc;

class ColumnBuffers {
  IntMap indexMap;
  IntMap rowMap;
  PackedColumn rowReader;
  PackedColumn secondaryReader;
  MimBuf buffer;
  private final ByteArrayBuf owner;

  ColumnBuffers(ByteArrayBuf owner) {
    this.owner = owner;
    
    indexMap = null;
    rowMap = null;
    rowReader = null;
    secondaryReader = null;
  }

  /**
   * Creates the row map on first use. Later calls reuse it with a new row base.
   */
  void ensureIndexMap(int size) {
    if (rowMap == null)
      rowMap = new IntMap(buffer, size);
    else
      rowMap.setRowBase(size);
  }
  
  void ensureReader(int indexSize, int readerSize) {
    ensureIndexMap(indexSize);
    if (rowReader == null)
      rowReader = new PackedColumn(buffer, readerSize);
    else
      rowReader.setRowBase(readerSize);
  }

  /**
   * Also prepares the index map and the primary reader.
   */
  void ensureSecondaryReader(int indexSize, int readerSize, int nameSize) {
    ensureReader(indexSize, readerSize);
    if (secondaryReader == null)
      secondaryReader = new PackedColumn(buffer, nameSize);
    else
      secondaryReader.setRowBase(nameSize);
  }

  PackedColumn prepareReader(boolean rowUpdateCount) {
    // rowReader must already exist, made by ensureReader or ensureSecondaryReader.
    rowReader.setPadded(rowUpdateCount);
    return rowReader;
  }
}
