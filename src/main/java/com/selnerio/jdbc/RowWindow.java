package com.selnerio.jdbc;

class RowWindow {
  private final BufferedResultSet resultSet;
  
  int startRow;
  int rowCount;
  MimBuf buffer;
  PackedColumn reader;

  RowWindow(BufferedResultSet resultSet) {
    this.resultSet = resultSet;
  }

  // Index of the last row held in this window
  int getEndRow() {
    // For example, startRow 10 and rowCount 5 give 14. An empty window gives startRow - 1.
    return startRow-1+rowCount;
  }


}
