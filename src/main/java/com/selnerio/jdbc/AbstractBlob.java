/*
 * Base class for the driver's Blob objects. Subclasses supply length, reading, searching, writing,
 * truncation and the availableBytes bound. This class binds each blob to a connection and session
 * through VersionedHandle, and answers free and the ranged getBinaryStream with an error.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

abstract class AbstractBlob extends VersionedHandle implements Blob
{
  AbstractBlob(Connection connection, Session session) {
    super(connection, session);
  }

  /**
   * Subclasses call this before they touch blob data. It defers to the inherited version check and
   * passes "Blob" as the handle's type name.
   */
  protected void checkNotClosed() throws SQLException {
    checkVersion("Blob");
  }
  
  public abstract long length() throws SQLException;
  public abstract InputStream getBinaryStream() throws SQLException;
  public abstract byte[] getBytes(long pos, int length) throws SQLException;

  public abstract long position(Blob pattern, long start) throws SQLException;
  public abstract long position(byte[] pattern, long start) throws SQLException;

  public abstract int setBytes(long pos, byte[] bytes) throws SQLException;
  public abstract int setBytes(long pos, byte[] bytes, int offset, int len)
    throws SQLException;

  public abstract OutputStream
    setBinaryStream(long pos) throws SQLException;

  public abstract void truncate(long len) throws SQLException;

  /** Not supported by this driver, like positioned updates. */
  public void free() throws SQLException {
    throw SqlErrors.newException(-22000, "Blob.free");
  }

  /**
   * Fails with the same error code as free. Callers that need a range must use getBytes(pos,
   * length) or the full getBinaryStream() instead.
   */
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    throw SqlErrors.newException(-22000, "Blob.getBinaryStream(long, long)");
  }

  /** The bytes that can be read from 1-based pos, at most length. */
  protected abstract int availableBytes(long pos, int length);
}
