// Stand-in for the database server, which can't be had here: the callbacks that a statement raises
// and the reply to request 138 carries back to the client.
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The plainest source of callbacks that fits H2: the routine CALLBACK(name, arg...) (created in
 * every database by {@link Catalog}) queues the name and its arguments for the session whose
 * statement calls it, H2 running it on the session's own thread, and returns the name. After a
 * prepared execution (138) the queued callbacks are added to the reply's block at B+36 as tagged
 * entries after the row counts: per callback an entry {@code -1001, label length} and one entry
 * {@code -(3 << 24 | 1002), data length, 39, characters, 0} an argument (a NATIONAL CHARACTER
 * descriptor of the argument's length). Their data, after the block's row end, runs back from the
 * block's end: the label as Latin-1 bytes, an argument as flag byte 1 and 3 bytes a character
 * (0xFF alone for NULL), the first entry's data last.
 */
public final class Callbacks {

    private static final ThreadLocal<List<String[]>> QUEUED = ThreadLocal.withInitial(ArrayList::new);

    private Callbacks() {
    }

    /** The routine CALLBACK: queues name and args for the calling session and returns name. */
    public static String queue(String name, String... args) {
        String[] callback = new String[args.length + 1];
        callback[0] = name;
        System.arraycopy(args, 0, callback, 1, args.length);
        QUEUED.get().add(callback);
        return name;
    }

    /** Drops what earlier requests of this session queued; only 138 carries callbacks back. */
    static void clear() {
        QUEUED.get().clear();
    }

    /**
     * The reply of 138 (its block at B+36 holding entries up to its row end and nothing after it)
     * with the queued callbacks added, which it takes from the queue.
     */
    static byte[] append(byte[] reply) {
        List<String[]> queued = QUEUED.get();
        if (queued.isEmpty())
            return reply;
        ByteBuffer in = ByteBuffer.wrap(reply);
        int re = in.getInt(40);
        List<Integer> words = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        for (String[] callback : queued) {
            byte[] label = callback[0].getBytes(StandardCharsets.ISO_8859_1);
            words.add(-1001);
            words.add(label.length);
            data.add(label);
            for (int i = 1; i < callback.length; i++) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(callback[i] == null ? 0xFF : 1);
                int n = callback[i] == null ? 0 : ResultEncoder.nchar(value, callback[i]);
                words.addAll(List.of(-(3 << 24 | 1002), value.size(), 39, n, 0));
                data.add(value.toByteArray());
            }
        }
        queued.clear();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        for (int k = data.size() - 1; k >= 0; k--)
            tail.writeBytes(data.get(k));
        int pad = -tail.size() & 3;
        int entriesEnd = 36 + 4 * re;
        ByteBuffer out = ByteBuffer.allocate(entriesEnd + 4 * words.size() + pad + tail.size());
        out.put(0, reply, 0, entriesEnd);
        for (int k = 0; k < words.size(); k++)
            out.putInt(entriesEnd + 4 * k, words.get(k));
        out.put(entriesEnd + 4 * words.size() + pad, tail.toByteArray());
        int newRe = re + words.size();
        int hl = newRe + (pad + tail.size()) / 4;
        out.putInt(0, out.capacity()).putInt(36, hl).putInt(40, newRe).putInt(44, Math.max(hl, in.getInt(44)));
        return out.array();
    }
}
