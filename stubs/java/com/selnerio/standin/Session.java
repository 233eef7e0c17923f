// The stand-in for the Selnerio SQL database server, which can't be had here: one client
// connection and the requests it sends.
package com.selnerio.standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client connection: reads each request packet, answers it through {@link #dispatch}, one
 * method a request id, and writes the reply. Packets are big-endian (the name reply tells the
 * client so). Offsets below are byte offsets in the packet; {@link #row(int, int)} gives the offset
 * of row r of a word block whose row 1 is word b (the driver's IntMap with row base b).
 * <p>
 * Status words at byte 8 of a reply: 0 success, {@link #NO_SUCH_DATABASE} for a database the
 * settings do not name, {@link #LOGIN_FAILURE} for a wrong user name or password,
 * {@link #REPLY_TOO_LONG} when a reply does not fit the space the request offers, and the negated
 * H2 error code for a failed SQL statement. The details of the last failure go back on request 120.
 */
final class Session implements Runnable {
    static final int NO_SUCH_DATABASE = -18901;
    static final int LOGIN_FAILURE = -14006;
    static final int REPLY_TOO_LONG = -19053;
    /** The stand-in's own status for a request it does not handle. */
    static final int NOT_HANDLED = -9999;

    static final int CANCEL = -184;
    /** Status of a statement stopped by a cancel. */
    static final int CANCELLED = -16229;
    private static final int SRP = 4;
    /** Protocol range; 83 is the newest the driver speaks. */
    private static final int MIN_PROTOCOL = 80, MAX_PROTOCOL = 83;
    /**
     * Server type 80 (a full engine) in bits 24-30, version 11.2.0 in bits 11-15, 8-10 and 4-7; the
     * settings may give a database another type (servertype.DATABASE).
     */
    private static final int SERVER_STATUS = (80 << 24) | (11 << 11) | (2 << 8) | (0 << 4);
    private static final AtomicInteger NEXT_USER_ID = new AtomicInteger(1);

    private final StandinServer server;
    private final Socket socket;
    /** The request being answered. */
    ByteBuffer request;
    private PacketChannel channel;
    private String database;
    private String user;
    private SrpServer srp;
    private byte[] pendingKey;
    int userId;
    /** The session's H2 connection, open from login to end of session. */
    Connection db;
    /** Code, SQLSTATE and message of each error of the last failed request. */
    private final List<Object[]> diagnostics = new ArrayList<>();
    /** The statements of the session, run in db and kept under their handles. */
    private QueryHandler queries;
    /** The XA branches of the session (requests 113, 114, 70 with 28). */
    private XaHandler xa;
    /** The session's counters (112/41, 71) and program idents (128, 51). */
    private final SessionRequests counts;
    /** Whether autocommit is off for a transaction that 39 began. */
    private boolean started;
    /** The H2 session id of watched, the db it was read from, for CANCEL_SESSION. */
    private int h2Session;
    private Connection watched;

    Session(StandinServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        this.counts = new SessionRequests(this, server);
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            channel = new PacketChannel(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()));
            byte[] packet;
            while ((packet = channel.read()) != null) {
                request = ByteBuffer.wrap(packet);
                int type = request.getInt(4);
                // A cancel gets no reply; one that comes while a statement runs stops it (CancelWatch),
                // one that comes after its end is skipped here.
                if (type == CANCEL)
                    continue;
                byte[] reply;
                CancelWatch watch = null;
                try {
                    watch = watch(type);
                    reply = dispatch(type);
                } catch (SQLException e) {
                    reply = status(16, fail(e));
                } catch (RuntimeException e) {
                    reply = status(16, fail(new SQLException(e)));
                } finally {
                    if (watch != null)
                        watch.finish();
                }
                channel.write(reply);
                counts.replies++;
                if (pendingKey != null) {
                    channel.startEncryption(pendingKey);
                    pendingKey = null;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // the client went away or sent what can't be read: the connection ends
        } finally {
            closeDatabase();
        }
    }

    /** Answers the current request; one method a request id. */
    private byte[] dispatch(int type) throws SQLException {
        StructTypes.SESSION.set(db);
        switch (type) {
        case -32: return name();
        case 141: return loginOffer();
        case 147: return loginAnswer();
        case 56: return ping();
        case 87: return sessionOptions();
        case 88: return endSession();
        case 47: return endTransaction();
        case 39: return startTransaction();
        case 120: return errorDetails();
        case 139: return sqlText();
        case 137: return fetch();
        case 138: return execute(false);
        case 140: return execute(true);
        case 145: return queries().positioned(request.array());
        case 112: return info();
        case 70: return table();
        case 60:
        case 119: return dropHandle();
        case 116:
        case 143: return lob(false);
        case 115:
        case 144: return lob(true);
        case 117: return reset();
        case 114: return xa().branch(request);
        case 113: return xa().recover(request);
        case 71: return counts.perf();
        case 128: return counts.enter();
        case 51: return counts.leave();
        default: return status(16, record(NOT_HANDLED, "HY000", "The stand-in does not handle request " + type));
        }
    }

    /**
     * -32, the first request: the database name (NCHAR at 44, or Latin-1 at 40 in the retry form
     * the client sends with protocol 55), its length at 36. Reply: status, protocol range, server
     * status word and 1 at 24 (big-endian from here on).
     */
    private byte[] name() {
        int length = request.getInt(36);
        database = request.getInt(16) >= 65 ? ncharAt(44, length)
                : new String(request.array(), 40, length, StandardCharsets.ISO_8859_1);
        ByteBuffer reply = reply(28);
        reply.putInt(8, server.hasDatabase(database) ? 0 : NO_SUCH_DATABASE);
        reply.putInt(12, MIN_PROTOCOL);
        reply.putInt(16, MAX_PROTOCOL);
        reply.putInt(20, SERVER_STATUS & ~(127 << 24) | server.serverType(database) << 24);
        reply.putInt(24, 1);
        return reply.array();
    }

    /**
     * 141, the login offer (block at word 4): user name length at row 7, offered methods at row
     * 11, the name (NCHAR) after row 12. Reply: SRP (method 4) if offered, with the identity the
     * client hashes (the stored user name) and the SRP block after row 12.
     */
    private byte[] loginOffer() {
        String given = ncharAt(row(4, 13), request.getInt(row(4, 7)));
        user = server.findUser(given);
        byte[] identity = nchar(user != null ? user : given.toUpperCase());
        // An unknown user gets an offer like any other and fails at the proof.
        srp = new SrpServer(identity, nchar(user != null ? server.passwordOf(user) : UUID.randomUUID().toString()));
        byte[] block = srp.offer();
        ByteBuffer reply = reply(row(4, 13) + identity.length + block.length);
        reply.putInt(row(4, 2), 12);
        reply.putInt(row(4, 7), identity.length / 3);
        reply.putInt(row(4, 8), block.length);
        reply.putInt(row(4, 11), request.getInt(row(4, 11)) & SRP);
        reply.put(row(4, 13), identity).put(row(4, 13) + identity.length, block);
        return reply.array();
    }

    /**
     * 147, the login answer (block at word 10): user name length at row 7, auth data length at
     * row 8, isolation at row 10, method at row 11, autocommit at row 12; after row 12 the name,
     * then the client proof (32 bytes) and A. A right proof opens the session: user id at 12 and
     * 1 at 20, which switches both sides to AES-GCM after this reply. A wrong one gets
     * LOGIN_FAILURE and 0 at 20, so the error details still travel in clear.
     */
    private byte[] loginAnswer() throws SQLException {
        int auth = row(10, 13) + 3 * request.getInt(row(10, 7));
        int authLength = request.getInt(row(10, 8));
        byte[] key = null;
        if (srp != null && user != null && request.getInt(row(10, 11)) == SRP && authLength > 32)
            key = srp.verify(bytes(auth, 32), bytes(auth + 32, authLength - 32));
        srp = null;
        ByteBuffer reply = reply(24);
        if (key == null)
            return reply.putInt(8, record(LOGIN_FAILURE, "28000", "Login failure: wrong user name or password")).array();
        db = server.connect(database, user);
        option(11, request.getInt(row(10, 10)));
        option(10, request.getInt(row(10, 12)));
        userId = NEXT_USER_ID.getAndIncrement();
        reply.putInt(12, userId);
        reply.putInt(20, 1);
        pendingKey = key;
        return reply.array();
    }

    /** 56, the validity ping. */
    private byte[] ping() {
        return reply(16).array();
    }

    /** 87, session options: tag and value pairs from row 4 of the block at word 5 up to its header length. */
    private byte[] sessionOptions() throws SQLException {
        int end = request.getInt(row(5, 1));
        for (int r = 4; r < end; r += 2)
            option(request.getInt(row(5, r)), request.getInt(row(5, r + 1)));
        return reply(16).array();
    }

    /** 10 autocommit (90 on, 88 off), 11 isolation (5 to 8), 12 read-only (31 on, 0 off), 15 XA timeout (seconds); others are kept by the server alone. */
    private void option(int tag, int value) throws SQLException {
        if (tag == 10)
            db.setAutoCommit(value == 90);
        else if (tag == 11 && value >= 5 && value <= 8)
            db.setTransactionIsolation(1 << (value - 5));
        else if (tag == 12) {
            db.setReadOnly(value == 31);
            queries().readOnly = value == 31;
        }
        else if (tag == 15)
            xa().timeout = value;
    }

    /**
     * 47, commit (0 at 8) or rollback (1 at 8) of the H2 transaction; one that 39 began gives
     * autocommit back.
     */
    private byte[] endTransaction() throws SQLException {
        if (request.getInt(8) == 1)
            db.rollback();
        else
            db.commit();
        queries().endTransaction();
        LobHandler.endTransaction(db);
        if (started)
            db.setAutoCommit(true);
        started = false;
        return reply(16).array();
    }

    /** 39, start transaction in autocommit mode: autocommit is off until the next 47. */
    private byte[] startTransaction() throws SQLException {
        if (db.getAutoCommit()) {
            db.setAutoCommit(false);
            started = true;
        }
        return reply(16).array();
    }

    /**
     * A watch for the cancel packet over the requests that run statements (139, 138, 140, 145, and
     * 137, which runs a prepared query at its first fetch; only the others are counted).
     */
    private CancelWatch watch(int type) throws IOException, SQLException {
        if (db == null || type != 139 && type != 138 && type != 140 && type != 145 && type != 137)
            return null;
        if (type != 137)
            counts.statements++;
        if (watched != db) {
            h2Session = CancelWatch.sessionId(db);
            watched = db;
        }
        return new CancelWatch(socket.getInputStream(), server, database, user, h2Session);
    }

    /** 88, end of session: the H2 session ends; the socket stays open for EOF or a new login. */
    private byte[] endSession() {
        closeDatabase();
        userId = 0;
        return reply(16).array();
    }

    /** Ends the H2 session, rolling back open work. */
    private void closeDatabase() {
        // A prepared XA branch outlives the session: its H2 connection closes with the branch.
        if (db != null && XaHandler.holds(db))
            db = null;
        if (db != null) {
            try {
                if (!db.getAutoCommit())
                    db.rollback();
                db.close();
            } catch (SQLException e) {
                // the session is gone either way
            }
            LobHandler.endTransaction(db);
            db = null;
        }
    }

    /** The statements of this login's H2 session. */
    private QueryHandler queries() {
        if (queries == null || !queries.uses(db))
            queries = new QueryHandler(db, database);
        return queries;
    }

    /**
     * 139, SQL text: run (or only described) in H2; see {@link QueryHandler#sqlText}. A failure
     * still carries handle 0 at 16, which the client reads whatever the status.
     */
    private byte[] sqlText() {
        try {
            return tooLong(queries().sqlText(request.array()));
        } catch (SQLException e) {
            return status(24, fail(e));
        }
    }

    /** 137, the next block of rows of the result under the handle at 8. */
    private byte[] fetch() throws SQLException {
        return queries().fetch(request.array());
    }

    /**
     * 70, a table by the number at 8: 22 the capability items (see Capabilities), in the block at
     * word 5, which offers the free words at its row 3; 28 the XA transaction timeout (XaHandler).
     */
    private byte[] table() throws SQLException {
        if (request.getInt(8) == 28)
            return xa().getTimeout();
        if (request.getInt(8) != 22)
            return status(16, record(NOT_HANDLED, "HY000", "The stand-in does not handle table " + request.getInt(8)));
        byte[] block = Capabilities.block(db.getMetaData());
        if (block.length > 4 * request.getInt(row(5, 3)))
            return status(16, REPLY_TOO_LONG);
        return block(5, block);
    }

    /**
     * 138 and 140: the statement prepared under the handle at 16, run with the request's parameter
     * rows. A failing row of a batch still carries its index at 24 and the counts before it.
     */
    private byte[] execute(boolean call) throws SQLException {
        try {
            return queries().execute(request.array(), call);
        } catch (PreparedHandler.RowFailure e) {
            return ByteBuffer.wrap(e.reply).putInt(8, fail(e)).array();
        }
    }

    /** 112, information by the sub-code at 8: 30 nativeSQL, 32 the tables of result columns. */
    private byte[] info() throws SQLException {
        switch (request.getInt(8)) {
        case 30: return queries().nativeSql(request.array());
        case 32: return tooLong(queries().columnInfo(request.array()));
        case 41: return counts.counters();
        default: return status(16, record(NOT_HANDLED, "HY000", "The stand-in does not handle information " + request.getInt(8)));
        }
    }

    /**
     * 116 and 143, a piece of a large object, or (write) 115 and 144, a chunk of a large object
     * parameter; see {@link LobHandler}. Errors keep the 76-byte header.
     */
    private byte[] lob(boolean write) {
        try {
            LobHandler lobs = LobHandler.of(db);
            return write ? lobs.write(request, reply(16)) : lobs.read(request, reply(16));
        } catch (SQLException e) {
            return status(76, fail(e));
        } catch (RuntimeException e) {
            return status(76, fail(new SQLException(e)));
        }
    }

    /** Keeps REPLY_TOO_LONG as the details of a reply that carries it, for a following 120. */
    private byte[] tooLong(byte[] reply) {
        if (ByteBuffer.wrap(reply).getInt(8) == REPLY_TOO_LONG)
            record(REPLY_TOO_LONG, "HY000", "The reply does not fit the client's buffer");
        return reply;
    }

    /** The XA state of this session. */
    private XaHandler xa() {
        if (xa == null)
            xa = new XaHandler(this, database);
        return xa;
    }

    /**
     * 117, reset for a pooled connection: open work and an XA branch not yet prepared are rolled
     * back (a prepared one is kept), every handle is dropped, autocommit goes on and read-only off
     * (the words from row 4 of the block at word 5 are not read).
     */
    private byte[] reset() throws SQLException {
        if (queries != null)
            queries.closeAll();
        xa().reset();
        // A prepared XA branch outlives the reset as it outlives the session: it keeps this H2
        // connection, and the session goes on with a new one.
        if (XaHandler.holds(db))
            db = server.connect(database, user);
        db.rollback();
        db.setAutoCommit(true);
        started = false;
        db.setReadOnly(false);
        queries().readOnly = false;
        return reply(16).array();
    }

    /** 60 and 119: the statement handle at 16 is dropped and its result closed. */
    private byte[] dropHandle() {
        queries().close(request.getInt(16));
        return reply(16).array();
    }

    /**
     * 120, the error details of the last failed request, in the block at word 5: items of three
     * words from row 4 up to row end (row 2): 33 code, 38 SQLSTATE, 36 message (and 39 the
     * 1-based position in the statement text, where H2 marks one, with 42 the length of the token
     * there), where the texts are NCHAR at (byte offset, length in characters) counted from just
     * after row end. A reply past the free space the request gives (row 3, in words) gets
     * REPLY_TOO_LONG instead.
     */
    private byte[] errorDetails() {
        ResultEncoder.Words block = new ResultEncoder.Words();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        int r = 4;
        for (Object[] error : diagnostics) {
            byte[] state = nchar((String) error[1]), message = nchar((String) error[2]);
            int[] items = { 33, (Integer) error[0], 0, 38, texts.size(), state.length / 3,
                            36, texts.size() + state.length, message.length / 3 };
            for (int word : items)
                block.set(r++, word);
            if (position(error) > 0)
                for (int word : new int[] { 39, position(error), 0, 42, (Integer) error[4], 0 })
                    block.set(r++, word);
            texts.writeBytes(state);
            texts.writeBytes(message);
        }
        byte[] words = block.finish(r, texts.toByteArray());
        if (words.length > 4 * request.getInt(row(5, 3)))
            return status(16, REPLY_TOO_LONG);
        return block(5, words);
    }

    /** Keeps one error as the details of the failed request; returns its code as the status. */
    int record(int code, String sqlState, String message) {
        diagnostics.clear();
        diagnostics.add(new Object[] { code, sqlState, message });
        return code;
    }

    /** Keeps an H2 error chain as the details of the failed request; returns the status. */
    int fail(SQLException e) {
        diagnostics.clear();
        // H2's 57014, a statement stopped by a cancel, is the server's -16229.
        for (SQLException next = e; next != null; next = next.getNextException())
            diagnostics.add(new Object[] { next.getErrorCode() == 0 ? NOT_HANDLED
                    : next.getErrorCode() == 57014 ? CANCELLED : -Math.abs(next.getErrorCode()),
                    next.getSQLState() == null ? "HY000" : next.getSQLState(), String.valueOf(next.getMessage()),
                    ErrorPosition.of(next), ErrorPosition.length(next) });
        return (Integer) diagnostics.get(0)[0];
    }

    /** The error position kept with an error (element 3, from H2's mark), 0 for none. */
    private static int position(Object[] error) {
        return error.length > 3 ? (Integer) error[3] : 0;
    }

    /** A reply of length bytes: the request type at 4, the user id at 12, status 0 at 8. */
    ByteBuffer reply(int length) {
        ByteBuffer reply = ByteBuffer.allocate(length);
        reply.putInt(4, request.getInt(4));
        reply.putInt(12, userId);
        return reply;
    }

    /** A reply that carries words, a block (from its row 1), at word b. */
    byte[] block(int b, byte[] words) {
        return reply(row(b, 1) + words.length).put(row(b, 1), words).array();
    }

    /** A reply of length bytes carrying only a status. */
    byte[] status(int length, int status) {
        return reply(length).putInt(8, status).array();
    }

    /** Byte offset of row r of the block whose row 1 is word b. */
    static int row(int b, int r) {
        return 4 * (b + r - 2);
    }

    byte[] bytes(int offset, int length) {
        byte[] bytes = new byte[length];
        request.get(offset, bytes);
        return bytes;
    }

    /** NCHAR: each character (code point) as three big-endian bytes. */
    static byte[] nchar(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ResultEncoder.nchar(bytes, text);
        return bytes.toByteArray();
    }

    /** chars NCHAR characters at offset of the request. */
    String ncharAt(int offset, int chars) {
        return ResultEncoder.nchar(request.array(), offset, chars);
    }
}
