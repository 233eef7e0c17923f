/*
 * Abstract byte channel to the database server. The static open factory picks the implementation
 * from a type string. Subclasses provide raw read, write, skip, flush, close and timeout. This
 * class adds helpers that send a header followed by a body, either from a second array or from an
 * InputStream read fully into memory. The packet alignment, packet-ending and overhead hooks
 * default to doing nothing.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;

abstract class Transport
{
  
  static Transport open(String type, String host, String port, String database,
                        int startWait) throws SQLException
  {
    // An empty type or "tcp" selects the socket transport. "nativetcp" goes to the native
    // connector as "tcp". Any other type is passed to the native connector unchanged.
    if (type.length() == 0 || type.equals("tcp"))
      return new SocketConnection(host, port, database, startWait);
    else{
      String protocol = type;
      if (protocol.equals("nativetcp")){
	protocol = "tcp";
      }
      return NativeConnection.connect(protocol, host, port, database, startWait);
    }
  }
  
  /**
   * Protected so that subclasses can set a different size for getBufferSize to report.
   */
  protected int bufferSize = 8192;

  int getBufferSize()
  {
    return bufferSize;
  }

  abstract long skip(long n) throws SQLException;

  abstract void write(byte[] buffer, int offset, int length)
    throws SQLException;

  // Writes both parts one after the other
  void writeParts(byte[] common, int commonOffset, int commonLength,
		  byte[] special, int specialOffset, int specialLength)
    throws SQLException
  {
    write(common, commonOffset, commonLength);
    write(special, specialOffset, specialLength);
  }

  /**
   * Buffers streamLength bytes before sending anything. The loop ends when the buffer is full or
   * read returns -1, and the buffer is then sent at its full streamLength size.
   */
  void writeStream(byte[] common, int commonOffset, int commonLength,
		   InputStream stream, int streamLength)
    throws SQLException
  {
    byte[] rest = new byte[streamLength];
    
    try {
      int nRead = 0;
      for (int streamOffset = 0;
           streamLength > 0 && nRead >= 0;
           streamLength -= nRead, streamOffset += nRead) {
        nRead = stream.read(rest, streamOffset, streamLength);
      }
    }
    catch (UnsupportedEncodingIOException e) {
      throw SqlErrors.error(-22052);
    }
    catch (IOException e) {
      throw SqlErrors.error(-22046);
    }
    
    writeParts(common, commonOffset, commonLength,
               rest, 0, rest.length);
    
  }
  
  abstract void flush() throws SQLException;
  
  abstract void close();
  
  abstract void setTimeout(int timeout) throws SQLException;

  boolean isAsync() { return false; }

  // The default keeps the position unchanged
  int alignTo(int pos) {
    return pos;
  }

  // The default keeps the packet length unchanged
  int endPacket(byte[] buffer, int offset, int length, int packetLength) throws SQLException {
    return packetLength;
  }

  abstract int read(byte[] buffer, int offset, int length)
    throws SQLException, InterruptedIOException;

  int overhead() { return 0; }
  
}
