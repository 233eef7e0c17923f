/*
 * Carries out the XA transaction-branch calls over the physical connection of the wrapped
 * MimXAConnection. Each call locks that Connection object and takes its default buffer. It sends
 * one request built from flags and the Xid's format id, global transaction id and branch
 * qualifier. It hands the buffer back in finally, even when the send throws. Negative results
 * become an XAException with that code, and SQLExceptions become XAER_RMFAIL, or XAER_RMERR for
 * the timeout calls. recover alone keeps state between calls, so a recovery scan has to be opened
 * with TMSTARTRSCAN.
 */
package com.selnerio.jdbc;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class MimXAResource
    implements XAResource
{
    private MimXAConnection xaConnection;
    /**
     * Cursor of the open recovery scan. Both are 0 when no scan is open, TMSTARTRSCAN sets them to
     * 0 and 1, and each server reply replaces them.
     */
    private int scanPosition, scanFlags;

    public MimXAResource(MimXAConnection xaConnection)
	throws java.sql.SQLException {
	scanPosition = 0;
	scanFlags = 0;
	this.xaConnection = xaConnection;
    }

    /**
     * The connection is looked up on every call rather than kept, so the resource always uses
     * whatever physical connection the XA connection holds at that moment.
     */
    private Connection getConnection() {
	return xaConnection.getPhysicalConnection();
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
	Connection connection = getConnection();
	// Locking the connection keeps other threads from using its default buffer while this request
	// and its reply are in flight.
	synchronized (connection) {
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result =
		    buf.sendXaRequest(6, // XA commit request
				      onePhase ? TMONEPHASE :
				      TMNOFLAGS,
				      xid.getFormatId(),
				      xid.getGlobalTransactionId(),
				      xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }

    public void end(Xid xid, int flags) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    // Any other flag is rejected before a buffer is taken, so nothing reaches the server.
	    if (flags != TMSUCCESS &&
		flags != TMFAIL &&
		flags != TMSUSPEND)
		throw new XAException(XAException.XAER_INVAL);
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result = buf.sendXaRequest(4, // XA end request
					       flags,
					       xid.getFormatId(),
					       xid.getGlobalTransactionId(),
					       xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }

    public void forget(Xid xid) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result =
		    buf.sendXaRequest(10, // XA forget request
				      TMNOFLAGS,
				      xid.getFormatId(),
				      xid.getGlobalTransactionId(),
				      xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }
    
    public int getTransactionTimeout() throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		IntMap result;
		try {
		    // A failed fetch maps to XAER_RMERR, not to the XAER_RMFAIL of the request methods,
		    // and the buffer still goes back in finally.
		    result =
			buf.fetchWithRetry(28);
		} catch (java.sql.SQLException e) {
		    throw new XAException(XAException.XAER_RMERR);
		}
		return result.getInt(4);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }
    
    public boolean isSameRM(XAResource xares) {
	// A resource of another class fails the cast and gives false, and so does a null argument or a
	// missing physical connection, by way of the NullPointerException.
	try {
	    MimXAResource resource = (MimXAResource) xares;
	    return getConnection().isSameRM(resource.getConnection());
	} catch (ClassCastException e) {
	    return false;
	} catch (NullPointerException e) {
	    return false;
	}
    }

    public int prepare(Xid xid) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result =
		    buf.sendXaRequest(5, // XA prepare request
				      TMNOFLAGS,
				      xid.getFormatId(),
				      xid.getGlobalTransactionId(),
				      xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
		// A non-negative result is returned as it stands, so the server's value is the prepare
		// vote.
		return result;
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }

    public Xid[] recover(int flags) throws XAException {
	Connection c = getConnection();
	synchronized (c) {
	    // Only these three single flags are accepted. A combination of them, or any other value,
	    // fails with XAER_INVAL.
	    if (flags != TMNOFLAGS &&
		flags !=  TMSTARTRSCAN &&
		flags != TMENDRSCAN)
		throw new XAException(XAException.XAER_INVAL);
	    // TMSTARTRSCAN always restarts at position 0, even in the middle of a scan.
	    if (flags == TMSTARTRSCAN) {
		scanPosition = 0;
		scanFlags = 1;
	    }
	    else if (scanPosition == 0) {
		if (scanFlags == 0) {
		    throw new XAException(XAException.XAER_INVAL);
		}
		else {
		    if (flags == TMENDRSCAN) {
			scanPosition = 0;
			scanFlags = 0;
		    }
		    return new MimXid[0];
		}
	    }
	    MimBuf buf = c.takeDefaultBuffer();
	    IntMap[] result;
	    try {
		result = buf.sendRequestPair(scanPosition,
					     scanFlags);
	    }
	    catch (java.sql.SQLException sqle) {
		throw new XAException(XAException.XAER_RMFAIL);
	    }
	    finally {
		c.returnBuffer(buf);
	    }
	    // The first map holds the status and the cursor to use on the next call.
	    IntMap buf1 = result[0];
	    int header1_returncode =
		buf1.getInt(3);
	    if (header1_returncode < 0) {
		throw new XAException(header1_returncode);
	    }
	    scanPosition = buf1.getInt(1);
	    scanFlags = buf1.getInt(4);
	    IntMap buf2 = result[1];
	    int buf2_length = buf2.getInt(2);
	    // Xid entries follow a six int header, four ints per entry
	    int i = 6;
	    // For example, a length of 13 gives (13 - 6 + 1) / 4 = 2 entries, and a length of 5 gives
	    // none.
	    int num_of_xids = (buf2_length - i + 1) / 4;
	    MimXid xids[] = new MimXid[num_of_xids];
	    // The ints are read by index, but readBytes takes the byte strings in sequence from the
	    // row set here. The gtrid must therefore be read before the bqual of each entry, and
	    // entries in order.
	    buf2.seekRow(buf2.getInt(2) + 1);
	    for (int j = 0; j < num_of_xids; j++) {
		// For the first entry, i = 6, so the format id is at 7, the gtrid length at 8 and the
		// bqual length at 9.
		int formatId = buf2.getInt(i + 1);
		int gtridLength = buf2.getInt(i + 2);
		byte[] globalTransactionId = buf2.readBytes(gtridLength);
		int bqualLength = buf2.getInt(i + 3);
		byte[] branchQualifier = buf2.readBytes(bqualLength);
		i += 4;
		xids[j] = new MimXid(formatId,
				     globalTransactionId,
				     branchQualifier);
	    }
	    // TMENDRSCAN closes the scan after this batch, so the next call must start it again.
	    if (flags == TMENDRSCAN) {
		scanPosition = 0;
		scanFlags = 0;
	    }
	    return xids;
	}
    }

    public void rollback(Xid xid) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result =
		    buf.sendXaRequest(7, // XA rollback request
				      TMNOFLAGS,
				      xid.getFormatId(),
				      xid.getGlobalTransactionId(),
				      xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }
	
    public boolean setTransactionTimeout(int seconds) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    // Zero is passed on. Only negative values are refused, before anything is sent.
	    if (seconds < 0) throw new XAException(XAException.XAER_INVAL);
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		buf.setSessionOptions(-1, -1, -1, seconds);
		// true is returned whenever the send succeeds. A failure surfaces as XAER_RMERR, never as
		// false.
		return true;
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMERR);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }

    public void start(Xid xid, int flags) throws XAException {
	Connection connection = getConnection();
	synchronized (connection) {
	    int opcode;
	    // Each accepted flag selects its own request code, and the flag itself is sent as well.
	    if (flags == TMNOFLAGS)
		opcode = 1;
	    else if (flags == TMRESUME)
		opcode = 2;
	    else if (flags == TMJOIN)
		opcode = 3;
	    else
		throw new XAException(XAException.XAER_INVAL);
	    MimBuf buf = connection.takeDefaultBuffer();
	    try {
		int result = buf.sendXaRequest(opcode,
					       flags,
					       xid.getFormatId(),
					       xid.getGlobalTransactionId(),
					       xid.getBranchQualifier());
		if (result < 0) throw new XAException(result);
	    } catch (java.sql.SQLException e) {
		throw new XAException(XAException.XAER_RMFAIL);
	    } finally {
		connection.returnBuffer(buf);
	    }
	}
    }

}
