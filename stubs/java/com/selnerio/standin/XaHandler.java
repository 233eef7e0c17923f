// The stand-in for the Selnerio SQL database server, which can't be had here: the XA branches of
// one client connection (requests 114 and 113) and its XA transaction timeout (70 with 28, 87 option 15).
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * XA mapped plainly onto H2's two-phase commit. A branch is the session's H2 transaction, run with
 * autocommit off from start to its end; prepare is {@code PREPARE COMMIT <name>}, a prepared
 * branch is finished with {@code COMMIT TRANSACTION <name>} or {@code ROLLBACK TRANSACTION <name>},
 * and recover lists {@code INFORMATION_SCHEMA.IN_DOUBT}. The name spells the Xid as
 * formatId.gtrid.bqual (bytes in hex), so only digits, letters, '-' and '.' go into that SQL,
 * which H2 takes as an identifier and not as a parameter. H2 finishes a prepared transaction only
 * in the session that prepared it, so each prepared branch is kept with that H2 connection, and a
 * commit or rollback from any client connection of the same database runs there. The branch
 * outlives its client connection: the H2 connection then stays open until the branch is finished.
 * <p>
 * Return codes at 16 of the reply are the XA ones: 0 XA_OK, -3 XAER_RMERR (H2 failed the
 * request), -4 XAER_NOTA (unknown Xid), -6 XAER_PROTO (a known branch in the wrong state), -8
 * XAER_DUPID.
 */
final class XaHandler {
    static final int XA_OK = 0, XAER_RMERR = -3, XAER_NOTA = -4, XAER_PROTO = -6, XAER_DUPID = -8;
    private static final int TMSUSPEND = 0x02000000, TMONEPHASE = 0x40000000;

    /** A prepared branch: its session, the H2 connection that holds it and the autocommit to restore there. */
    private record Prepared(Session owner, Connection db, boolean autoCommit) {}

    /** The prepared branches of all sessions, under database name and branch name. */
    private static final Map<String, Prepared> PREPARED = new ConcurrentHashMap<>();

    private final Session session;
    private final String database;
    /** The branch this session works on (not yet prepared), or null. */
    private String branch;
    private boolean suspended, ended;
    /** The session's autocommit before the branch started. */
    private boolean autoCommit;
    /** The XA transaction timeout in seconds, set by 87 option 15; kept and reported only. */
    int timeout;

    XaHandler(Session session, String database) {
        this.session = session;
        this.database = database;
    }

    /**
     * 114, one branch operation: op at 8 (1 start, 2 resume, 3 join, 4 end, 5 prepare, 6 commit,
     * 7 rollback, 10 forget); in the block at word 7 the XA flags (row 5), formatId (6), gtrid and
     * bqual lengths (7, 8), their bytes from row 9. Reply: the XA return code at 16.
     */
    byte[] branch(ByteBuffer request) throws SQLException {
        int flags = request.getInt(Session.row(7, 5));
        int gtrid = request.getInt(Session.row(7, 7)), bqual = request.getInt(Session.row(7, 8));
        HexFormat hex = HexFormat.of();
        String name = request.getInt(Session.row(7, 6)) + "."
            + hex.formatHex(request.array(), Session.row(7, 9), Session.row(7, 9) + gtrid) + "."
            + hex.formatHex(request.array(), Session.row(7, 9) + gtrid, Session.row(7, 9) + gtrid + bqual);
        ByteBuffer reply = session.reply(20);
        try {
            reply.putInt(16, operate(request.getInt(8), flags, name));
        } catch (SQLException e) {
            reply.putInt(16, XAER_RMERR);
        }
        return reply.array();
    }

    private int operate(int op, int flags, String name) throws SQLException {
        Connection db = session.db;
        boolean mine = name.equals(branch);
        Prepared prepared = PREPARED.get(database + "/" + name);
        switch (op) {
        case 1:
            if (mine || prepared != null)
                return XAER_DUPID;
            if (branch != null)
                return XAER_PROTO;
            autoCommit = db.getAutoCommit();
            db.setAutoCommit(false);
            branch = name;
            suspended = ended = false;
            return XA_OK;
        case 2:
        case 3:
            if (!mine)
                return XAER_NOTA;
            if (op == 2 ? !suspended : !ended)
                return XAER_PROTO;
            suspended = ended = false;
            return XA_OK;
        case 4:
            if (!mine)
                return XAER_NOTA;
            suspended = flags == TMSUSPEND;
            ended = !suspended;
            return XA_OK;
        case 5:
            if (!mine)
                return prepared != null ? XAER_PROTO : XAER_NOTA;
            if (!ended)
                return XAER_PROTO;
            run(db, "PREPARE COMMIT \"" + name + "\"");
            PREPARED.put(database + "/" + name, new Prepared(session, db, autoCommit));
            branch = null;
            return XA_OK;
        case 6:
        case 7:
            if (mine) {
                if (op == 6 && (!ended || (flags & TMONEPHASE) == 0))
                    return XAER_PROTO;
                if (op == 6)
                    db.commit();
                else
                    db.rollback();
                branch = null;
                db.setAutoCommit(autoCommit);
                return XA_OK;
            }
            if (prepared == null)
                return XAER_NOTA;
            if (op == 6 && (flags & TMONEPHASE) != 0)
                return XAER_PROTO;
            run(prepared.db(), (op == 6 ? "COMMIT" : "ROLLBACK") + " TRANSACTION \"" + name + "\"");
            PREPARED.remove(database + "/" + name);
            if (prepared.owner().db != prepared.db())
                prepared.db().close(); // its session has ended (Session.closeDatabase left it open)
            else
                prepared.db().setAutoCommit(prepared.autoCommit());
            return XA_OK;
        case 10:
            // The stand-in finishes no branch on its own (heuristically), so there is none to
            // forget: a branch it knows is in the wrong state, any other Xid unknown.
            return mine || prepared != null ? XAER_PROTO : XAER_NOTA;
        default:
            return XAER_PROTO;
        }
    }

    /** Whether a prepared branch holds db, which then stays open when its session ends. */
    static boolean holds(Connection db) {
        return PREPARED.values().stream().anyMatch(p -> p.db() == db);
    }

    private static void run(Connection db, String sql) throws SQLException {
        synchronized (db) {
            try (Statement s = db.createStatement()) {
                s.execute(sql);
            }
        }
    }

    /**
     * 113, recover: the prepared branches of the database from the scan position at 8 on. Reply:
     * return code at 16, next position 0 at 8 (no more) and the scan flags of the request at 20
     * (the scan stays open); in the block at word 7, row end (row 2) 5 + 4n, entry j with formatId,
     * gtrid and bqual lengths at rows 7+4j, 8+4j and 9+4j, then from row end + 1 the bytes gtrid0,
     * bqual0, gtrid1, ...
     */
    byte[] recover(ByteBuffer request) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement s = session.db.createStatement();
             ResultSet r = s.executeQuery("SELECT TRANSACTION_NAME FROM INFORMATION_SCHEMA.IN_DOUBT ORDER BY 1")) {
            while (r.next())
                names.add(r.getString(1));
        } catch (SQLException e) {
            return session.reply(20).putInt(16, XAER_RMERR).array();
        }
        names = names.subList(Math.min(request.getInt(8), names.size()), names.size());
        HexFormat hex = HexFormat.of();
        ResultEncoder.Words block = new ResultEncoder.Words();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int j = 0; j < names.size(); j++) {
            String[] part = names.get(j).split("\\.", -1);
            byte[] gtrid = hex.parseHex(part[1]), bqual = hex.parseHex(part[2]);
            block.set(7 + 4 * j, Integer.parseInt(part[0]));
            block.set(8 + 4 * j, gtrid.length);
            block.set(9 + 4 * j, bqual.length);
            payload.writeBytes(gtrid);
            payload.writeBytes(bqual);
        }
        byte[] reply = session.block(7, block.finish(5 + 4 * names.size(), payload.toByteArray()));
        return ByteBuffer.wrap(reply).putInt(20, request.getInt(20)).array();
    }

    /** 70 with 28 at 8: the XA transaction timeout at 28 (row 4 of the block at word 5). */
    byte[] getTimeout() {
        return session.reply(32).putInt(Session.row(5, 4), timeout).array();
    }

    /** The session is reset: a branch not yet prepared is given up (its work is rolled back). */
    void reset() {
        branch = null;
    }
}
