/*
 * Holds an Xid built during recovery from the format id, global transaction id and branch
 * qualifier sent back by the server.
 */
package com.selnerio.jdbc;

import javax.transaction.xa.Xid;

public final class MimXid
    implements Xid
{
    private int formatId;
    private byte[] globalTransactionId, branchQualifier;
    
    public MimXid(int fmtID, byte[] gtrid_selnerio, byte[] bqual_selnerio) {
	formatId = fmtID;
	// With a format id of -1 both arrays stay null. Otherwise they are kept by reference, not
	// copied.
	if (formatId != -1) {
	    globalTransactionId = gtrid_selnerio;
	    branchQualifier = bqual_selnerio;
	}
    }

    public byte[] getBranchQualifier() {
	return branchQualifier;
    }

    public int getFormatId() {
	return formatId;
    }

    public byte[] getGlobalTransactionId() {
	return globalTransactionId;
    }
}
