// The stand-in for the Selnerio SQL database server, which can't be had here: the server side of
// its SRP login.
package com.selnerio.standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The server side of the SRP-6a exchange of login 141/147, in the 1024-bit group (algorithm byte 1):
 * SHA-256 for every hash, x = H(salt | I | 0 | P | 0), u = H(pad(A) | pad(B)), K = H(S) with S in
 * minimal form, and the client proof M1 = H(label | H(I) | salt | pad(A) | pad(B) | K); pad is to
 * the group's 128 bytes. The multiplier is k = SHA-1(N | pad(g)).
 */
final class SrpServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ALGORITHM = 1;
    private static final int SIZE = 128;
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D6"
            + "92C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C5"
            + "29F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger G = BigInteger.TWO;
    /** The group's fixed 20-byte label at the head of the client proof. */
    private static final byte[] LABEL = HexFormat.of().parseHex("A2B47C5C98BED585A044703711ED7D3E85B7A8B7");
    private static final BigInteger K = new BigInteger(1, digest("SHA-1", pad(N), pad(G)));

    private final byte[] identity;
    private final byte[] salt = new byte[8];
    private final BigInteger verifier;
    private final BigInteger secret;
    private final BigInteger publicValue;

    /** identity and password as the client hashes them (three bytes a character). */
    SrpServer(byte[] identity, byte[] password) {
        this.identity = identity;
        RANDOM.nextBytes(salt);
        BigInteger x = new BigInteger(1, digest("SHA-256", salt, identity, new byte[1], password, new byte[1]));
        verifier = G.modPow(x, N);
        secret = new BigInteger(SIZE * 8, RANDOM);
        publicValue = K.multiply(verifier).add(G.modPow(secret, N)).mod(N);
    }

    /** The block of the 141 reply: 00 00 00 algorithm, the salt, then B in minimal form. */
    byte[] offer() {
        byte[] b = minimal(publicValue);
        byte[] block = new byte[12 + b.length];
        block[3] = ALGORITHM;
        System.arraycopy(salt, 0, block, 4, 8);
        System.arraycopy(b, 0, block, 12, b.length);
        return block;
    }

    /**
     * Checks the client's proof against A; returns the session key K, or null when the proof (and
     * so the password) is wrong.
     */
    byte[] verify(byte[] proof, byte[] clientValue) {
        BigInteger a = new BigInteger(1, clientValue);
        if (a.mod(N).signum() == 0)
            return null;
        BigInteger u = new BigInteger(1, digest("SHA-256", pad(a), pad(publicValue)));
        BigInteger s = a.multiply(verifier.modPow(u, N)).modPow(secret, N);
        byte[] key = digest("SHA-256", minimal(s));
        byte[] expected = digest("SHA-256", LABEL, digest("SHA-256", identity), salt, pad(a), pad(publicValue), key);
        return MessageDigest.isEqual(expected, proof) ? key : null;
    }

    private static byte[] minimal(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = minimal(value);
        byte[] padded = new byte[SIZE];
        System.arraycopy(bytes, 0, padded, SIZE - bytes.length, bytes.length);
        return padded;
    }

    private static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts)
                digest.update(part);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
