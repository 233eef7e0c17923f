package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * XA branches through SelnerioXADataSource against the stand-in: two-phase and one-phase commit,
 * rollback, recover, forget, isSameRM and the transaction timeout.
 */
class XaTest {

    @BeforeAll
    static void createTable() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            con.createStatement().executeUpdate("CREATE TABLE XA_WORK (NAME VARCHAR(20))");
        }
    }

    static XAConnection xaConnection(String database) throws Exception {
        SelnerioXADataSource ds = DataSourceTest.source(new SelnerioXADataSource());
        ds.setDatabaseName(database);
        return ds.getXAConnection();
    }

    static Xid xid(String gtrid) {
        return new MimXid(4660, gtrid.getBytes(), new byte[] { 1, 2 });
    }

    static int rows(String name) throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            return DataSourceTest.count(con, "XA_WORK WHERE NAME = '" + name + "'");
        }
    }

    /**
     * Starts a branch, inserts name in it through the connection handed out (each getConnection
     * resets the session) and ends it.
     */
    static void work(XAConnection xa, java.sql.Connection con, Xid xid, String name) throws Exception {
        XAResource resource = xa.getXAResource();
        resource.start(xid, XAResource.TMNOFLAGS);
        con.createStatement().executeUpdate("INSERT INTO XA_WORK VALUES ('" + name + "')");
        resource.end(xid, XAResource.TMSUCCESS);
    }

    @Test
    void twoPhaseCommitShowsTheBranchInRecoverThenCommitsIt() throws Exception {
        XAConnection xa = xaConnection("DEMO");
        XAResource resource = xa.getXAResource();
        java.sql.Connection con = xa.getConnection();
        Xid xid = xid("two-phase");
        work(xa, con, xid, "two-phase");
        assertEquals(0, rows("two-phase"));
        assertEquals(XAResource.XA_OK, resource.prepare(xid));

        Xid[] prepared = resource.recover(XAResource.TMSTARTRSCAN);
        assertTrue(Arrays.stream(prepared).anyMatch(x -> x.getFormatId() == 4660
            && Arrays.equals(x.getGlobalTransactionId(), xid.getGlobalTransactionId())
            && Arrays.equals(x.getBranchQualifier(), xid.getBranchQualifier())), Arrays.toString(prepared));
        assertEquals(0, resource.recover(XAResource.TMNOFLAGS).length);
        assertEquals(0, resource.recover(XAResource.TMENDRSCAN).length);
        assertEquals(XAException.XAER_INVAL,
            assertThrows(XAException.class, () -> resource.recover(XAResource.TMNOFLAGS)).errorCode);

        // Any connection to the same database may finish a prepared branch, also once its own is closed.
        xa.close();
        XAConnection other = xaConnection("DEMO");
        other.getXAResource().commit(xid, false);
        assertEquals(1, rows("two-phase"));
        assertEquals(0, other.getXAResource().recover(XAResource.TMSTARTRSCAN).length);
        other.close();
    }

    @Test
    void preparedBranchOutlivesTheResetOfTheNextLogicalConnection() throws Exception {
        XAConnection xa = xaConnection("DEMO");
        Xid xid = xid("reset");
        work(xa, xa.getConnection(), xid, "reset");
        assertEquals(XAResource.XA_OK, xa.getXAResource().prepare(xid));
        xa.getConnection().close();
        xa.getXAResource().commit(xid, false);
        assertEquals(1, rows("reset"));
        xa.close();
    }

    @Test
    void onePhaseCommitAndRollback() throws Exception {
        XAConnection xa = xaConnection("DEMO");
        XAResource resource = xa.getXAResource();
        java.sql.Connection con = xa.getConnection();
        work(xa, con, xid("one-phase"), "one-phase");
        resource.commit(xid("one-phase"), true);
        assertEquals(1, rows("one-phase"));

        work(xa, con, xid("rolled-back"), "rolled-back");
        resource.rollback(xid("rolled-back"));
        work(xa, con, xid("prepared-rolled-back"), "prepared-rolled-back");
        resource.prepare(xid("prepared-rolled-back"));
        resource.rollback(xid("prepared-rolled-back"));
        assertEquals(0, rows("rolled-back") + rows("prepared-rolled-back"));

        // Work outside a branch is the connection's own again.
        con.createStatement().executeUpdate("INSERT INTO XA_WORK VALUES ('after')");
        assertEquals(1, rows("after"));
        xa.close();
    }

    @Test
    void branchOperationsOnUnknownOrBusyXids() throws Exception {
        XAConnection xa = xaConnection("DEMO");
        XAResource resource = xa.getXAResource();
        Xid unknown = xid("unknown");
        for (XAResourceCall call : new XAResourceCall[] { () -> resource.commit(unknown, false),
                () -> resource.rollback(unknown), () -> resource.prepare(unknown),
                () -> resource.end(unknown, XAResource.TMSUCCESS), () -> resource.forget(unknown) })
            assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, call::run).errorCode);

        Xid xid = xid("busy");
        resource.start(xid, XAResource.TMNOFLAGS);
        assertEquals(XAException.XAER_DUPID,
            assertThrows(XAException.class, () -> resource.start(xid, XAResource.TMNOFLAGS)).errorCode);
        assertEquals(XAException.XAER_INVAL,
            assertThrows(XAException.class, () -> resource.start(xid, XAResource.TMSUCCESS)).errorCode);
        resource.end(xid, XAResource.TMSUSPEND);
        resource.start(xid, XAResource.TMRESUME);
        resource.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> resource.forget(xid)).errorCode);
        resource.rollback(xid);
        xa.close();
    }

    interface XAResourceCall {
        void run() throws XAException;
    }

    @Test
    void sameResourceManagerAndTransactionTimeout() throws Exception {
        XAConnection demo = xaConnection("DEMO"), again = xaConnection("DEMO"), test = xaConnection("TEST");
        XAResource resource = demo.getXAResource();
        assertTrue(resource.isSameRM(again.getXAResource()));
        assertFalse(resource.isSameRM(test.getXAResource()));
        assertFalse(resource.isSameRM(null));

        assertEquals(0, resource.getTransactionTimeout());
        assertTrue(resource.setTransactionTimeout(30));
        assertEquals(30, resource.getTransactionTimeout());
        assertEquals(XAException.XAER_INVAL,
            assertThrows(XAException.class, () -> resource.setTransactionTimeout(-1)).errorCode);
        demo.close();
        again.close();
        test.close();
    }
}
