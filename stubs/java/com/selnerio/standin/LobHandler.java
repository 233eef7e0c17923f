// The stand-in for the Selnerio SQL database server, which can't be had here: large objects
// (BLOB and CLOB columns and parameters) as locators, read and written in pieces.
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The LOB values that the H2 sessions have handed out or received. A result row carries a LOB
 * column as a flag byte (1), its length (8 bytes, big-endian with the top bit inverted: characters
 * for a CLOB, bytes for a BLOB) and a 12-byte locator: a mark word, the value's number and 0. A
 * CLOB's bytes are its characters, 3 bytes each (NCHAR). A value stays known until its session
 * commits, rolls back or ends.
 * <p>
 * 116 and 143 (the read; 143 marks a "streamed" read at B+40, served alike): total length at
 * B+32, 1-based start at B+44 and bytes wanted at B+52 (longs, high word first), column at B+60,
 * locator at B+64. Reply: the 76-byte header (B+52 0, B+56 the count n), then n data bytes.
 * <p>
 * 115 and 144 (the write of a parameter value, chunk by chunk): see {@link #write}; the
 * parameter row then carries the locator of the reply (see {@link #parameter}).
 */
final class LobHandler {
    /** Bytes of a LOB column in a row: flag, length, locator. */
    static final int WIDTH = 21;
    /** The first word of every locator handed out here. */
    private static final int MAGIC = 0x4C4F4221;

    private static final Map<Integer, byte[]> VALUES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final Map<Connection, LobHandler> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The numbers of this session's values. */
    private final List<Integer> ids = new ArrayList<>();

    private LobHandler() {
    }

    /** The LOB values of the H2 session db. */
    static LobHandler of(Connection db) {
        return SESSIONS.computeIfAbsent(db, k -> new LobHandler());
    }

    /** Forgets the session's values: their locators end with the transaction or the session. */
    static void endTransaction(Connection db) {
        LobHandler lobs = SESSIONS.remove(db);
        if (lobs != null)
            synchronized (lobs) {
                lobs.ids.forEach(VALUES::remove);
            }
    }

    /** Appends the LOB value of column c in the current row of rs (code 37 binary, 41 text). */
    static void write(TypeMap.Column c, ResultSet rs, ByteArrayOutputStream out) throws SQLException {
        byte[] value;
        long length;
        if (c.code == 37) {
            value = rs.getBytes(c.index);
            length = value == null ? 0 : value.length;
        } else {
            String s = rs.getString(c.index);
            value = s == null ? null : Session.nchar(s);
            length = value == null ? 0 : value.length / 3;
        }
        ByteBuffer b = ByteBuffer.allocate(WIDTH);
        if (value == null) {
            while (b.hasRemaining())
                b.put((byte) 0xFF);
        } else {
            b.put((byte) 1).putLong(length ^ Long.MIN_VALUE);
            b.putInt(MAGIC).putInt(of(rs.getStatement().getConnection()).keep(value)).putInt(0);
        }
        out.write(b.array(), 0, WIDTH);
    }

    private synchronized int keep(byte[] value) {
        int id = NEXT.incrementAndGet();
        VALUES.put(id, value);
        ids.add(id);
        return id;
    }

    /** The value behind the locator at offset at, or null for one not handed out here. */
    private static byte[] value(ByteBuffer b, int at) {
        return b.getInt(at) == MAGIC ? VALUES.get(b.getInt(at + 4)) : null;
    }

    /** 116/143: the reply header and the bytes asked for; see the class comment. */
    byte[] read(ByteBuffer request, ByteBuffer header) throws SQLException {
        byte[] value = value(request, 64);
        if (value == null)
            throw new SQLException("Unknown large object locator", "0F001", 3701);
        long start = request.getLong(44) - 1;
        int n = (int) Math.max(0, Math.min(request.getLong(52), value.length - start));
        byte[] reply = new byte[76 + n];
        header.get(0, reply, 0, 16);
        ByteBuffer.wrap(reply).putInt(56, n);
        if (n > 0)
            System.arraycopy(value, (int) start, reply, 76, n);
        return reply;
    }

    /**
     * 115/144, a chunk of a LOB parameter: total length at B+32, 1-based offset at B+44, chunk
     * size at B+56, locator at B+64 (zeros on the first chunk, which makes the value), data from
     * B+76. Reply: 76 bytes, the value's locator at B+64.
     */
    byte[] write(ByteBuffer request, ByteBuffer header) throws SQLException {
        byte[] value;
        int id;
        if (request.getInt(64) == 0 && request.getInt(68) == 0) {
            long total = request.getLong(32);
            if (total > Integer.MAX_VALUE - 8)
                throw new SQLException("Large object too long for the stand-in", "54000", 90000);
            value = new byte[(int) total];
            id = keep(value);
        } else {
            value = value(request, 64);
            id = request.getInt(68);
            if (value == null)
                throw new SQLException("Unknown large object locator", "0F001", 3701);
        }
        long offset = request.getLong(44) - 1;
        int n = (int) Math.max(0, Math.min(request.getInt(56), value.length - offset));
        request.get(76, value, (int) offset, n);
        byte[] reply = new byte[76];
        header.get(0, reply, 0, 16);
        ByteBuffer.wrap(reply).putInt(64, MAGIC).putInt(68, id);
        return reply;
    }

    /**
     * The value of a LOB parameter (code 37 or 41) in bytes from..to of a parameter row: the value
     * behind the locator at from+9 that {@link #write} handed out, empty for a zero locator of a
     * CLOB (the driver sends a CLOB always by locator, an empty BLOB inline), else the bytes sent
     * inline after the flag byte; a BLOB as bytes, a CLOB as text.
     */
    static Object parameter(TypeMap.Column p, byte[] row, int from, int to) {
        ByteBuffer b = ByteBuffer.wrap(row);
        byte[] value = null;
        if (to - from == WIDTH) {
            value = value(b, from + 9);
            if (value == null && p.code == 41 && b.getInt(from + 9) == 0 && b.getLong(from + 13) == 0)
                value = new byte[0];
        }
        if (value == null)
            value = java.util.Arrays.copyOfRange(row, from + 1, to);
        return p.code == 37 ? value : ResultEncoder.nchar(value, 0, value.length / 3);
    }
}
