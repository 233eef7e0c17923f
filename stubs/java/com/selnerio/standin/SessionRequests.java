// The stand-in for the Selnerio SQL database server, which can't be had here: the session's
// counters and program idents.
package com.selnerio.standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;

/**
 * Requests 112/41 and 71 (the session's counters) and 128/51 (enter and leave a program ident).
 * The counters are the statements the session ran (requests 139, 138, 140, 145) and the replies it
 * wrote; H2 keeps no such counts per session. Program idents have no H2 counterpart: they are
 * names with passwords in the settings (ident.NAME=password), and the session keeps a stack of
 * the ones entered, each with an id of its own.
 */
final class SessionRequests {
    private final Session session;
    private final StandinServer server;
    int statements;
    int replies;
    private final Deque<Integer> idents = new ArrayDeque<>();
    private int lastIdent;

    SessionRequests(Session session, StandinServer server) {
        this.session = session;
        this.server = server;
    }

    /** 112 sub 41, the server counters: B+28 table operations (statements), B+32 sequential writes (replies). */
    byte[] counters() {
        ByteBuffer reply = session.reply(36);
        reply.putInt(28, statements).putInt(32, replies);
        return reply.array();
    }

    /**
     * 71, measurements: the ids from row 4 of the block at word 5 up to its header length. For
     * each, from row 4: a size and that many words (1 statements, 2 replies, 3 both; other ids
     * size 0, no value). Then, after row end (row 2), a 16-character timestamp yyyyMMddHHmmssSS.
     */
    byte[] perf() {
        ByteBuffer request = session.request;
        int count = request.getInt(Session.row(5, 1)) - 3;
        int[] words = new int[3 * count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            int id = request.getInt(Session.row(5, 4 + i));
            int[] values = id == 1 ? new int[] { statements } : id == 2 ? new int[] { replies }
                    : id == 3 ? new int[] { statements, replies } : new int[0];
            words[n++] = values.length;
            for (int v : values)
                words[n++] = v;
        }
        ResultEncoder.Words block = new ResultEncoder.Words();
        for (int i = 0; i < n; i++)
            block.set(4 + i, words[i]);
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()).substring(0, 16);
        return session.block(5, block.finish(3 + n, stamp.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * 128, enter a program ident: block at word 6 with the name length in chars at row 4 and the
     * password block length at row 5; from B+40 the name (NCHAR, upper case), then the password
     * block, made as the client makes it (see {@link #passwordBlock}). Reply: B+16 the ident id,
     * or LOGIN_FAILURE for an unknown ident or a wrong password.
     */
    byte[] enter() {
        ByteBuffer request = session.request;
        int chars = request.getInt(Session.row(6, 4));
        String name = session.ncharAt(40, chars);
        String password = server.identPassword(name);
        byte[] sent = session.bytes(40 + 3 * chars, request.getInt(Session.row(6, 5)));
        if (password == null || !Arrays.equals(sent, passwordBlock(name, password)))
            return session.status(20, session.record(Session.LOGIN_FAILURE, "28000", "Wrong program ident or password"));
        idents.push(++lastIdent);
        return session.reply(20).putInt(16, lastIdent).array();
    }

    /**
     * 51, leave the program ident entered last: B+16 the id of the one entered before it, or 0;
     * with none entered, an error.
     */
    byte[] leave() {
        if (idents.isEmpty())
            return session.status(20, session.record(-11005, "HY010", "No program ident is entered"));
        idents.poll();
        return session.reply(20).putInt(16, idents.isEmpty() ? 0 : idents.peek()).array();
    }

    /**
     * The client's password block: the password padded with blanks to 18 characters, one byte
     * each, with bytes 7..0 and 13..8 xor-ed with the first 14 bytes of the name (padded to 128),
     * then bytes 14 and 15 xor-ed with bytes 16 and 17.
     */
    static byte[] passwordBlock(String name, String password) {
        byte[] key = String.format("%-128s", name.toUpperCase()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] block = String.format("%-18s", password).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8; i++)
            block[7 - i] ^= key[i];
        for (int i = 8; i < 14; i++)
            block[21 - i] ^= key[i];
        block[14] ^= block[16];
        block[15] ^= block[17];
        return block;
    }
}
