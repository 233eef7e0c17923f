// The stand-in for the Selnerio SQL database server, which can't be had here: its packet framing
// and AES-GCM channel.
package com.selnerio.standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads request packets and writes reply packets. A packet starts with its length in bytes as a
 * big-endian word, counting the length word itself. Once encryption is on (after an SRP login),
 * the length word stays in clear and holds the bytes on the wire; everything after it is one
 * AES-128-GCM message (128-bit tag, no associated data) whose nonce is an 8-byte big-endian
 * sequence number, a direction byte (0 client to server, 1 server to client) and three zeros.
 * The client's first request uses sequence 1, the server's first reply sequence 2. The 8-byte
 * cancel packet always travels in clear.
 */
final class PacketChannel {
    private static final int TAG = 16;

    private final DataInputStream in;
    private final OutputStream out;
    private SecretKeySpec key;
    private long receiveSequence = 0;
    private long sendSequence = 1;

    PacketChannel(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    /** Encrypts every later packet with the first 16 bytes of sessionKey. */
    void startEncryption(byte[] sessionKey) {
        key = new SecretKeySpec(sessionKey, 0, 16, "AES");
    }

    /**
     * The next packet, decrypted, with its length word as sent; null at the end of the stream.
     */
    byte[] read() throws IOException, GeneralSecurityException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 8 || length > (64 << 20))
            throw new IOException("bad packet length " + length);
        byte[] packet = new byte[length];
        ByteBuffer.wrap(packet).putInt(length);
        in.readFully(packet, 4, length - 4);
        if (key == null || length == 8)
            return packet;
        byte[] plain = cipher(Cipher.DECRYPT_MODE, ++receiveSequence, 0).doFinal(packet, 4, length - 4);
        byte[] result = new byte[4 + plain.length];
        System.arraycopy(packet, 0, result, 0, 4);
        System.arraycopy(plain, 0, result, 4, plain.length);
        return result;
    }

    /** Sends packet, whose first word is set here to the length on the wire. */
    void write(byte[] packet) throws IOException, GeneralSecurityException {
        ByteBuffer words = ByteBuffer.wrap(packet);
        if (key == null) {
            words.putInt(0, packet.length);
            out.write(packet);
        } else {
            words.putInt(0, packet.length + TAG);
            out.write(packet, 0, 4);
            out.write(cipher(Cipher.ENCRYPT_MODE, ++sendSequence, 1).doFinal(packet, 4, packet.length - 4));
        }
        out.flush();
    }

    private Cipher cipher(int mode, long sequence, int direction) throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12).putLong(sequence).put((byte) direction).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG * 8, nonce));
        return cipher;
    }
}
