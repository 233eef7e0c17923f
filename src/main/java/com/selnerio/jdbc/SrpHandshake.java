/*
 * Computes the client side of an SRP-style password handshake from the server's first message,
 * hashing with SHA-256 throughout. The constructor picks a group from the static tables and reads
 * the salt and the server's public value B. In the same pass it draws a random private exponent
 * and derives the client public value A, the premaster value, the session key and both proofs.
 * Afterwards getSessionKey returns the key and writeProof writes the client proof followed by A
 * into an outgoing buffer. One MessageDigest per instance is reused for every hash, so the steps
 * must run one after another.
 */
package com.selnerio.jdbc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

final class SrpHandshake {
    /**
     * One shared generator supplies the random private exponents of all instances.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * These five tables share the algorithm index; entry 1 is empty in each (0, null or no bytes),
     * so that index is rejected. The bit size sets both the length of the private exponent and the
     * padded width of A and B in hashes (keyBits >> 3, so 128 or 256 bytes).
     */
    private static final int[] bitSizes = { 1024, 0, 2048 };
    private static final BigInteger[] moduli = {
        new BigInteger(1, new byte[] {
            (byte) 0xEE, (byte) 0xAF, (byte) 0x0A, (byte) 0xB9,
            (byte) 0xAD, (byte) 0xB3, (byte) 0x8D, (byte) 0xD6,
            (byte) 0x9C, (byte) 0x33, (byte) 0xF8, (byte) 0x0A,
            (byte) 0xFA, (byte) 0x8F, (byte) 0xC5, (byte) 0xE8,
            (byte) 0x60, (byte) 0x72, (byte) 0x61, (byte) 0x87,
            (byte) 0x75, (byte) 0xFF, (byte) 0x3C, (byte) 0x0B,
            (byte) 0x9E, (byte) 0xA2, (byte) 0x31, (byte) 0x4C,
            (byte) 0x9C, (byte) 0x25, (byte) 0x65, (byte) 0x76,
            (byte) 0xD6, (byte) 0x74, (byte) 0xDF, (byte) 0x74,
            (byte) 0x96, (byte) 0xEA, (byte) 0x81, (byte) 0xD3,
            (byte) 0x38, (byte) 0x3B, (byte) 0x48, (byte) 0x13,
            (byte) 0xD6, (byte) 0x92, (byte) 0xC6, (byte) 0xE0,
            (byte) 0xE0, (byte) 0xD5, (byte) 0xD8, (byte) 0xE2,
            (byte) 0x50, (byte) 0xB9, (byte) 0x8B, (byte) 0xE4,
            (byte) 0x8E, (byte) 0x49, (byte) 0x5C, (byte) 0x1D,
            (byte) 0x60, (byte) 0x89, (byte) 0xDA, (byte) 0xD1,
            (byte) 0x5D, (byte) 0xC7, (byte) 0xD7, (byte) 0xB4,
            (byte) 0x61, (byte) 0x54, (byte) 0xD6, (byte) 0xB6,
            (byte) 0xCE, (byte) 0x8E, (byte) 0xF4, (byte) 0xAD,
            (byte) 0x69, (byte) 0xB1, (byte) 0x5D, (byte) 0x49,
            (byte) 0x82, (byte) 0x55, (byte) 0x9B, (byte) 0x29,
            (byte) 0x7B, (byte) 0xCF, (byte) 0x18, (byte) 0x85,
            (byte) 0xC5, (byte) 0x29, (byte) 0xF5, (byte) 0x66,
            (byte) 0x66, (byte) 0x0E, (byte) 0x57, (byte) 0xEC,
            (byte) 0x68, (byte) 0xED, (byte) 0xBC, (byte) 0x3C,
            (byte) 0x05, (byte) 0x72, (byte) 0x6C, (byte) 0xC0,
            (byte) 0x2F, (byte) 0xD4, (byte) 0xCB, (byte) 0xF4,
            (byte) 0x97, (byte) 0x6E, (byte) 0xAA, (byte) 0x9A,
            (byte) 0xFD, (byte) 0x51, (byte) 0x38, (byte) 0xFE,
            (byte) 0x83, (byte) 0x76, (byte) 0x43, (byte) 0x5B,
            (byte) 0x9F, (byte) 0xC6, (byte) 0x1D, (byte) 0x2F,
            (byte) 0xC0, (byte) 0xEB, (byte) 0x06, (byte) 0xE3
        }),
        null,
        new BigInteger(1, new byte[] {
            (byte) 0xAC, (byte) 0x6B, (byte) 0xDB, (byte) 0x41,
            (byte) 0x32, (byte) 0x4A, (byte) 0x9A, (byte) 0x9B,
            (byte) 0xF1, (byte) 0x66, (byte) 0xDE, (byte) 0x5E,
            (byte) 0x13, (byte) 0x89, (byte) 0x58, (byte) 0x2F,
            (byte) 0xAF, (byte) 0x72, (byte) 0xB6, (byte) 0x65,
            (byte) 0x19, (byte) 0x87, (byte) 0xEE, (byte) 0x07,
            (byte) 0xFC, (byte) 0x31, (byte) 0x92, (byte) 0x94,
            (byte) 0x3D, (byte) 0xB5, (byte) 0x60, (byte) 0x50,
            (byte) 0xA3, (byte) 0x73, (byte) 0x29, (byte) 0xCB,
            (byte) 0xB4, (byte) 0xA0, (byte) 0x99, (byte) 0xED,
            (byte) 0x81, (byte) 0x93, (byte) 0xE0, (byte) 0x75,
            (byte) 0x77, (byte) 0x67, (byte) 0xA1, (byte) 0x3D,
            (byte) 0xD5, (byte) 0x23, (byte) 0x12, (byte) 0xAB,
            (byte) 0x4B, (byte) 0x03, (byte) 0x31, (byte) 0x0D,
            (byte) 0xCD, (byte) 0x7F, (byte) 0x48, (byte) 0xA9,
            (byte) 0xDA, (byte) 0x04, (byte) 0xFD, (byte) 0x50,
            (byte) 0xE8, (byte) 0x08, (byte) 0x39, (byte) 0x69,
            (byte) 0xED, (byte) 0xB7, (byte) 0x67, (byte) 0xB0,
            (byte) 0xCF, (byte) 0x60, (byte) 0x95, (byte) 0x17,
            (byte) 0x9A, (byte) 0x16, (byte) 0x3A, (byte) 0xB3,
            (byte) 0x66, (byte) 0x1A, (byte) 0x05, (byte) 0xFB,
            (byte) 0xD5, (byte) 0xFA, (byte) 0xAA, (byte) 0xE8,
            (byte) 0x29, (byte) 0x18, (byte) 0xA9, (byte) 0x96,
            (byte) 0x2F, (byte) 0x0B, (byte) 0x93, (byte) 0xB8,
            (byte) 0x55, (byte) 0xF9, (byte) 0x79, (byte) 0x93,
            (byte) 0xEC, (byte) 0x97, (byte) 0x5E, (byte) 0xEA,
            (byte) 0xA8, (byte) 0x0D, (byte) 0x74, (byte) 0x0A,
            (byte) 0xDB, (byte) 0xF4, (byte) 0xFF, (byte) 0x74,
            (byte) 0x73, (byte) 0x59, (byte) 0xD0, (byte) 0x41,
            (byte) 0xD5, (byte) 0xC3, (byte) 0x3E, (byte) 0xA7,
            (byte) 0x1D, (byte) 0x28, (byte) 0x1E, (byte) 0x44,
            (byte) 0x6B, (byte) 0x14, (byte) 0x77, (byte) 0x3B,
            (byte) 0xCA, (byte) 0x97, (byte) 0xB4, (byte) 0x3A,
            (byte) 0x23, (byte) 0xFB, (byte) 0x80, (byte) 0x16,
            (byte) 0x76, (byte) 0xBD, (byte) 0x20, (byte) 0x7A,
            (byte) 0x43, (byte) 0x6C, (byte) 0x64, (byte) 0x81,
            (byte) 0xF1, (byte) 0xD2, (byte) 0xB9, (byte) 0x07,
            (byte) 0x87, (byte) 0x17, (byte) 0x46, (byte) 0x1A,
            (byte) 0x5B, (byte) 0x9D, (byte) 0x32, (byte) 0xE6,
            (byte) 0x88, (byte) 0xF8, (byte) 0x77, (byte) 0x48,
            (byte) 0x54, (byte) 0x45, (byte) 0x23, (byte) 0xB5,
            (byte) 0x24, (byte) 0xB0, (byte) 0xD5, (byte) 0x7D,
            (byte) 0x5E, (byte) 0xA7, (byte) 0x7A, (byte) 0x27,
            (byte) 0x75, (byte) 0xD2, (byte) 0xEC, (byte) 0xFA,
            (byte) 0x03, (byte) 0x2C, (byte) 0xFB, (byte) 0xDB,
            (byte) 0xF5, (byte) 0x2F, (byte) 0xB3, (byte) 0x78,
            (byte) 0x61, (byte) 0x60, (byte) 0x27, (byte) 0x90,
            (byte) 0x04, (byte) 0xE5, (byte) 0x7A, (byte) 0xE6,
            (byte) 0xAF, (byte) 0x87, (byte) 0x4E, (byte) 0x73,
            (byte) 0x03, (byte) 0xCE, (byte) 0x53, (byte) 0x29,
            (byte) 0x9C, (byte) 0xCC, (byte) 0x04, (byte) 0x1C,
            (byte) 0x7B, (byte) 0xC3, (byte) 0x08, (byte) 0xD8,
            (byte) 0x2A, (byte) 0x56, (byte) 0x98, (byte) 0xF3,
            (byte) 0xA8, (byte) 0xD0, (byte) 0xC3, (byte) 0x82,
            (byte) 0x71, (byte) 0xAE, (byte) 0x35, (byte) 0xF8,
            (byte) 0xE9, (byte) 0xDB, (byte) 0xFB, (byte) 0xB6,
            (byte) 0x94, (byte) 0xB5, (byte) 0xC8, (byte) 0x03,
            (byte) 0xD8, (byte) 0x9F, (byte) 0x7A, (byte) 0xE4,
            (byte) 0x35, (byte) 0xDE, (byte) 0x23, (byte) 0x6D,
            (byte) 0x52, (byte) 0x5F, (byte) 0x54, (byte) 0x75,
            (byte) 0x9B, (byte) 0x65, (byte) 0xE3, (byte) 0x72,
            (byte) 0xFC, (byte) 0xD6, (byte) 0x8E, (byte) 0xF2,
            (byte) 0x0F, (byte) 0xA7, (byte) 0x11, (byte) 0x1F,
            (byte) 0x9E, (byte) 0x4A, (byte) 0xFF, (byte) 0x73
        })
    };
    /**
     * Multiplier k for each group, used as k * g^x when the premaster value is formed.
     */
    private static final BigInteger[] multipliers = {
        new BigInteger(1, new byte[] {
            (byte) 0x75, (byte) 0x56, (byte) 0xAA, (byte) 0x04,
            (byte) 0x5A, (byte) 0xEF, (byte) 0x2C, (byte) 0xDD,
            (byte) 0x07, (byte) 0xAB, (byte) 0xAF, (byte) 0x0F,
            (byte) 0x66, (byte) 0x5C, (byte) 0x3E, (byte) 0x81,
            (byte) 0x89, (byte) 0x13, (byte) 0x18, (byte) 0x6F,
        }),
        null,
        new BigInteger(1, new byte[] {
            (byte) 0xA5, (byte) 0x63, (byte) 0x03, (byte) 0xF3,
            (byte) 0x2C, (byte) 0x60, (byte) 0xE5, (byte) 0x99,
            (byte) 0xE8, (byte) 0x2C, (byte) 0x39, (byte) 0x6F,
            (byte) 0x0D, (byte) 0x57, (byte) 0xF1, (byte) 0xB3,
            (byte) 0x44, (byte) 0xA7, (byte) 0x31, (byte) 0x3C
        })
    };
    private static final BigInteger[] generators = {
        new BigInteger("2"),
        null,
        new BigInteger("2")
    };
    
    /**
     * Per-group bytes hashed first into the client proof.
     */
    private static final byte[][] labels = {
        new byte[] { (byte) 0xA2, (byte) 0xB4, (byte) 0x7C, (byte) 0x5C, (byte) 0x98, (byte) 0xBE, (byte) 0xD5, (byte) 0x85, (byte) 0xA0, (byte) 0x44, (byte) 0x70, (byte) 0x37, (byte) 0x11, (byte) 0xED, (byte) 0x7D, (byte) 0x3E, (byte) 0x85, (byte) 0xB7, (byte) 0xA8, (byte) 0xB7 },
        new byte[] { },
        new byte[] { (byte) 0x4D, (byte) 0x4C, (byte) 0x91, (byte) 0x19, (byte) 0x74, (byte) 0xBA, (byte) 0xA4, (byte) 0x43, (byte) 0x81, (byte) 0x62, (byte) 0x45, (byte) 0x5A, (byte) 0xD0, (byte) 0x56, (byte) 0xE7, (byte) 0x6C, (byte) 0xCB, (byte) 0xDA, (byte) 0x35, (byte) 0x1E }
    };
    
    private BigInteger modulus;
    private BigInteger multiplier;
    private BigInteger generator;
    private BigInteger publicValue;
    /**
     * SHA-256 digests are 32 bytes, which writeProof relies on when copying the client proof.
     */
    private MessageDigest digest = MessageDigest.getInstance("SHA-256");
    private byte[] sessionKey;
    private byte[] clientProof;
    private byte[] serverProof;
    private int keyBits;

    // Hashes the unsigned magnitude of value, left-padded with zeros to len bytes
    private void updateDigest(BigInteger value, int len) {
        byte bytes[] = value.toByteArray();
        int pos = 0;
        // toByteArray can add a leading zero sign byte, so 2^1023 gives 129 bytes against len 128
        // and the zero is dropped. With len 0 only that byte is stripped and nothing is padded, so
        // the minimal magnitude is hashed, and a zero value hashes as no bytes.
        if (bytes.length > len) {
            pos = (bytes[0] == 0) ? 1 : 0;
            bytes = Arrays.copyOfRange(bytes, pos, bytes.length);
        }
        if (bytes.length < len) {
            byte buffer[] = new byte[len];
            System.arraycopy(bytes, 0, buffer, len - bytes.length, bytes.length);
            bytes = buffer;
        }
        digest.update(bytes, 0, bytes.length);
    }
    
    SrpHandshake(byte[] buff, int start, int length, byte[] user, byte[] password) throws Exception {
        // The message needs 4 algorithm bytes and an 8-byte salt before B; exactly 12 bytes leaves
        // B empty, which reads as zero and is refused below as a denied login.
        if (length < 12) {
            throw new Exception("Illegal argument");
        }
        // The fourth byte selects the group: value 1 gives index 0, value 4 is folded onto index 2
        // like value 3, value 2 reaches the empty index 1, and 0 or anything above 4 is out of
        // range. The first three bytes must be zero.
        int algConf = (buff[start + 3] & 0xFF) - 1;
        if (algConf == 3) {
            algConf = 2;
        }
        if (algConf < 0 || algConf >= moduli.length || (buff[start] | buff[start + 1] | buff[start + 2]) != 0) {
            throw new Exception("Illegal algorithm");
        }
        this.modulus = moduli[algConf];
        this.multiplier = multipliers[algConf];
        this.generator = generators[algConf];
        this.keyBits = bitSizes[algConf];
        if (modulus == null) {
            throw new Exception("Illegal algorithm");
        }
        byte salt[] = new byte[8];
        System.arraycopy(buff, start + 4, salt, 0, 8);
        byte bytes[] = new byte[length - 12];
        System.arraycopy(buff, start + 4 + 8, bytes, 0, length - 12);
        BigInteger b = new BigInteger(1, bytes);
        // B is refused when it is a multiple of the modulus, as SRP requires.
        if (b.mod(modulus).signum() == 0) {
            throw new Exception("Login denied");
        }
        BigInteger a;
        // a is redrawn until it is non-zero; it has up to keyBits bits and is not reduced modulo
        // N.
        do {
            a = new BigInteger(keyBits, random);
        } while (a.signum() == 0);
        // A = g^a mod N, the value writeProof later sends.
        this.publicValue = generator.modPow(a, modulus);
        
        // x = H(salt | user | 0 | password | 0), the private value derived from the credentials.
        digest.reset();
        digest.update(salt);
        digest.update(user);
        digest.update((byte) 0);
        digest.update(password);
        digest.update((byte) 0);
        BigInteger x = new BigInteger(1, digest.digest());
        
        // u = H(PAD(A) | PAD(B)), with both values padded to the modulus width.
        digest.reset();
        updateDigest(publicValue, keyBits >> 3);
        updateDigest(b, keyBits >> 3);
        BigInteger u = new BigInteger(1, digest.digest());
        
        BigInteger t1 = generator.modPow(x, modulus);
        BigInteger t2 = multiplier.multiply(t1).mod(modulus);
        // premaster = (B - k * g^x mod N)^(a + u * x) mod N. t3 may be negative, but
        // BigInteger.modPow still returns a value in [0, N).
        BigInteger t3 = b.subtract(t2);
        BigInteger t4 = u.multiply(x);
        BigInteger t5 = a.add(t4);
        BigInteger premaster = t3.modPow(t5, modulus);

        // The session key is the hash of the premaster value's minimal unsigned bytes, with no
        // padding.
        digest.reset();
        updateDigest(premaster, 0);
        sessionKey = digest.digest();
        
        digest.reset();
        byte h[] = digest.digest(user);
        
        // Client proof = H(label | H(user) | salt | PAD(A) | PAD(B) | K); digest(byte[]) feeds the
        // key last and resets the digest.
        digest.reset();
        digest.update(labels[algConf]);
        digest.update(h);
        digest.update(salt);
        updateDigest(publicValue, keyBits >> 3);
        updateDigest(b, keyBits >> 3);
        clientProof = digest.digest(sessionKey);

        // The expected server answer is H(PAD(A) | client proof | K).
        digest.reset();
        updateDigest(publicValue, keyBits >> 3);
        digest.update(clientProof);
        serverProof = digest.digest(sessionKey);
    }

    /**
     * Returns the instance's own array, not a copy.
     */
    byte[] getSessionKey() {
        return this.sessionKey;
    }
    
    /**
     * Writes the 32-byte client proof and then A's unsigned bytes without padding, and returns the
     * byte count. A 1024-bit A with its top bit set takes 128 bytes once the sign byte is dropped,
     * giving 160, so buff needs that much room from start.
     */
    int writeProof(byte[] buff, int start) {
        System.arraycopy(clientProof, 0, buff, start, 32);
        byte bytes[] = publicValue.toByteArray();
        int pos = (bytes[0] == 0) ? 1 : 0;
        System.arraycopy(bytes, pos, buff, start + 32, bytes.length - pos);
        return 32 + bytes.length - pos;
    }
}
