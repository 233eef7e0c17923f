/*
 * Per-buffer cache of one row map and up to two PackedColumn readers, all created over the shared
 * MimBuf on first use. Later calls only move each one's row base. The buffer field must be set
 * before any ensure method runs. The ensure methods nest, so requesting the secondary reader also
 * prepares the map and the primary reader.
 */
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
   * Reuses the existing map on later calls, so repeated calls only change its row base.
   */
  void ensureRowMap(int mapRowBase) {
    if (rowMap == null)
      rowMap = new IntMap(buffer, mapRowBase);
    else
      rowMap.setRowBase(mapRowBase);
  }
  
  void ensureReader(int mapRowBase, int readerRowBase) {
    ensureRowMap(mapRowBase);
    if (rowReader == null)
      rowReader = new PackedColumn(buffer, readerRowBase);
    else
      rowReader.setRowBase(readerRowBase);
  }

  /**
   * Also prepares the row map and the primary reader.
   */
  void ensureSecondaryReader(int mapRowBase, int readerRowBase, int secondaryRowBase) {
    ensureReader(mapRowBase, readerRowBase);
    if (secondaryReader == null)
      secondaryReader = new PackedColumn(buffer, secondaryRowBase);
    else
      secondaryReader.setRowBase(secondaryRowBase);
  }

  /**
   * Valid only after ensureReader or ensureSecondaryReader has created rowReader. Otherwise
   * rowReader is still null.
   */
  PackedColumn prepareReader(boolean padded) {
    rowReader.setPadded(padded);
    return rowReader;
  }
}
