/*
 * Growable byte array that reads and writes 32-bit ints at given offsets in big- or little-endian
 * order, as chosen by the bigEndian flag. The flag may be switched later. Growth comes in two
 * forms: ensureCapacity drops the old contents, while growCopy and ensureCapacityKeep keep a
 * prefix. The array can also carry a lazily created ColumnBuffers set that points back to it.
 */
package com.selnerio.jdbc;

class ByteArrayBuf {
  protected byte[] data = null;
  boolean bigEndian;
  ColumnBuffers columnBuffers;
  
  ByteArrayBuf(boolean bigEndian) {
    this.bigEndian = bigEndian;
  }
  
  ByteArrayBuf(int size, boolean bigEndian) {
    data = new byte[size];
    this.bigEndian = bigEndian;
  }

  int getCapacity() {
    return data.length;
  }
    
  boolean isBigEndian() {
    return bigEndian;
  }

  void setBigEndian(boolean bigEndian) {
    this.bigEndian = bigEndian;
  }
  
  /**
   * Reallocates without copying, so the old contents are lost whenever the array grows. Use
   * ensureCapacityKeep to keep them.
   */
  void ensureCapacity(int cap) {
    if (data == null || data.length < cap)
      data = new byte[cap];
  }
  
  /**
   * Grows to max(subcap, cap) and copies only the first min(subcap, old length) bytes. With a
   * 100-byte array, growCopy(200, 50) gives a 200-byte array holding the first 50 old bytes. It
   * does nothing when cap already fits.
   */
  void growCopy(int cap, int subcap) {
    if (data == null || cap > data.length) {
      byte[] tmp = new byte[Math.max(subcap, cap)];
      if (data != null) {
	subcap = Math.min(subcap, data.length);
	System.arraycopy(data, 0, tmp, 0, subcap);
      }
      data = tmp;
    }
  }
  
  void ensureCapacityKeep(int cap) {
    growCopy(cap, data == null ? 0 : data.length);
  }
  
  byte[] getData() {
    return data;
  }
  
  /**
   * Writes val into four bytes starting at pos. The value 0x01020304 is stored as 01 02 03 04 in
   * big-endian order and as 04 03 02 01 otherwise. The caller must ensure pos + 4 fits in the
   * array.
   */
  final void writeInt(int pos, int val) {
    if (bigEndian) {
      data[pos + 3] = (byte)val;
      int tmp = val >> 8;
      data[pos + 2] = (byte)tmp;
      tmp >>= 8;
      data[pos + 1] = (byte)tmp;
      tmp >>= 8;
      data[pos] = (byte)tmp;
    }
    else {
      data[pos++] = (byte)val;
      int tmp = val >> 8;
      data[pos++] = (byte)tmp;
      tmp >>= 8;
      data[pos++] = (byte)tmp;
      tmp >>= 8;
      data[pos] = (byte)tmp;
    }
  }
  
  final int readInt(int pos) {
    int v;
    if (bigEndian) {
      v = data[pos++] & 255;
      v = (v << 8) | (data[pos++] & 255);
      v = (v << 8) | (data[pos++] & 255);
      v = (v << 8) | (data[pos] & 255);
    }
    else { // Not bigEndian
      // Starts past the last byte and walks backwards, so the most significant byte, stored at pos
      // + 3, is shifted in first.
      pos += 4;
      v = data[--pos] & 255;
      v = (v << 8) | (data[--pos] & 255);
      v = (v << 8) | (data[--pos] & 255);
      v = (v << 8) | (data[--pos] & 255);
    }
    return  v;
  }
  
  /**
   * The copy keeps this buffer's byte order. Size must not exceed the current capacity.
   */
  ByteArrayBuf copyPrefix(int size) {
    ByteArrayBuf result = new ByteArrayBuf(size, bigEndian);
    System.arraycopy(this.data, 0, result.data, 0, size);
    return result;
  }

  /**
   * Replaces any earlier ColumnBuffers, so readers and maps built before are dropped.
   */
  void initColumnBuffers(MimBuf buffer) {
    columnBuffers = new ColumnBuffers(this);
    columnBuffers.buffer = buffer;
  }
}
