/*
 * Adds AES-GCM to another Transport in both directions. Outgoing packets go through write or
 * writeStream. Incoming bytes pass through read still encrypted until the caller calls endPacket
 * with a packet's start. endPacket reads the rest, decrypts it and keeps surplus plaintext for
 * later read and skip calls. encrypt and decrypt build each nonce from a per-direction counter and
 * share one output array, cipherBuffer.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a Transport with AES-GCM. The first 4 bytes of each packet (its length) stay in clear, and
 * each encrypted payload grows by the 16-byte tag from overhead().
 */
class EncryptedChannel extends Transport
{
    /**
     * Each counter is incremented before use, so the first packet sent uses 1 and the first packet
     * received uses 2.
     */
    long sendSeq = 0;
    long recvSeq = 1;
    private byte[] key;
    private Transport channel;
    byte[] buffer;
    /**
     * Bytes 0 to 7 hold the counter big-endian, and byte 8 is 0 when sending and 1 when receiving.
     * The two directions therefore never produce the same nonce.
     */
    byte[] nonce = new byte[12];
    /**
     * buffer[readPos..readLimit) is plaintext decrypted by endPacket and not yet given to a
     * caller.
     */
    int readPos = 0;
    int readLimit = 0;
    byte[] lobBuffer;
    byte[] cipherBuffer;

    EncryptedChannel(byte[] aesKey, Transport ch)
    {
        key = aesKey;
        channel = ch;
    }

    /**
     * Plaintext left over from the last decrypted block, buffer[readPos..readLimit), is served
     * first, and alone. The underlying channel is read only when none is left.
     */
    int read(byte[] buf, int offset, int len)
        throws java.sql.SQLException, InterruptedIOException
    {
        try
        {
            int bytesRead = 0;
            if (readPos < readLimit)
            {
                bytesRead = Math.min(readLimit - readPos, len);
                System.arraycopy(buffer, readPos, buf, offset, bytesRead);
                offset += bytesRead;
                len -= bytesRead;
                readPos += bytesRead;
            }
            if (bytesRead == 0)
            {
                // These bytes are still encrypted; endPacket decrypts them.
                return channel.read(buf, offset, len);
            }
            else
            {
                return bytesRead;
            }
        }
        catch (InterruptedIOException ioi)
        {
            // Interruptions such as socket timeouts pass through unchanged, while any other
            // failure becomes -22014.
            throw ioi;
        }
        catch (Throwable ex)
        {
            throw SqlErrors.wrap(-22014, ex);
        }
     }

    long skip(long len)
        throws java.sql.SQLException
    {
        if (readPos < readLimit)
        {
            // Skips only within buffered plaintext and reports how much, even if len asked for
            // more.
            int n = Math.min(readLimit - readPos, (int)len);
            readPos += n;
            return n;
        }
        else
        {
            return channel.skip(len);
        }
    }

    void write(byte[] buf, int offset, int len)
        throws java.sql.SQLException
    {
        try
        {
            // The two patterns are one 8-byte header with each 4-byte half in opposite byte order:
            // 0x08 first or last, and 'H' before or after three 0xFF bytes.
            if ((buf[0] == 0x08 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0 &&
                 buf[4] == 'H' && buf[5] == (byte)0xFF &&
                 buf[6] == (byte)0xFF && buf[7] == (byte)0xFF)
                ||

                (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0x08 &&
                 buf[4] == (byte)0xFF && buf[5] == (byte)0xFF &&
                 buf[6] == (byte)0xFF && buf[7] == 'H'))
            {
                // Packets with these headers are sent unencrypted
                channel.write(buf, offset, len);
            }
            else
            {
                // The 4 byte length is sent unencrypted, the rest encrypted
                byte[] encBuf = encrypt(buf, offset + 4, len - 4, key);
                // Example: len 100 sends the 4 clear bytes, then 96 bytes of ciphertext plus the
                // 16-byte tag, 112 bytes in all.
                channel.write(buf, offset, 4);
                channel.write(encBuf, 0, len - 4 + overhead());
            }
            return;
        }
        catch (Throwable ex)
        {
            throw SqlErrors.wrap(-22013, ex);
        }
    }

    /**
     * lobBuffer holds the payload after the length prefix plus lobLen bytes from the stream. It is
     * kept and reused while large enough. The finally block zero-fills what the stream did not
     * give, then encrypts and sends the payload and those lobLen bytes.
     */
    void writeStream(byte[] buf, int offset, int len, InputStream in, int lobLen)
        throws java.sql.SQLException
    {
        try
        {
            try
            {
                // The size covers the payload after the prefix plus lobLen, so every read at
                // offset len-4 of at most the remaining lobLen fits.
                if (lobBuffer != null && lobBuffer.length < (lobLen + len-4))
                {
                    lobBuffer = null;
                }
                if (lobBuffer == null)
                {
                    lobBuffer = new byte[lobLen + len-4];
                }
                System.arraycopy(buf, offset + 4, lobBuffer, 0, len-4);
                if (in != null)
                {
                    int maxLobRead = Math.min(lobBuffer.length, lobLen);
                    // A -1 from the first read counts as 0 bytes; the loop's next read then sees
                    // the end.
                    int firstRead = Math.max(in.read(lobBuffer, len-4, maxLobRead), 0);
                    lobLen -= firstRead;
                    // len stays 4 plus the bytes filled in lobBuffer, so len-4 is the next write
                    // position.
                    len += firstRead;

                    while (lobLen > 0)
                    {
                        maxLobRead = Math.min(lobBuffer.length, lobLen);
                        int lobRead = in.read(lobBuffer, (len-4), maxLobRead);

                        if (lobRead < 0)
                        {
                            break;
                        }
                        lobLen -= lobRead;
                        len += lobRead;
                    }
                }
            }
            catch (UnsupportedEncodingIOException encEx)
            {
                throw SqlErrors.create(-22052);
            }
            finally
            {
                // Example: len 20 and lobLen 100, with a stream giving 60 bytes and then ending,
                // leave lobLen 40 and len 80. Bytes 76 to 115 are zeroed and len becomes 120, so
                // 116 bytes are encrypted and 4 plus 132 sent.
                if (lobLen > 0)
                {
                    Arrays.fill(lobBuffer, len-4, len-4 + lobLen, (byte)0);
                    do
                    {
                        // Only moves the remaining count into len; the zeros were already written
                        // above.
                        int padLen = Math.min(lobBuffer.length, lobLen);
                        lobLen -= padLen;
                        len += padLen;
                    }
                    while (lobLen > 0);
                }
                // Being in finally, the packet is sent even when reading the stream threw, and the
                // exception leaves afterwards.
                int length = len-4;
                byte[] encBuf = encrypt(lobBuffer, 0, length, key);

                channel.write(buf, offset, 4);
                channel.write(encBuf, 0, length + overhead());
            }
        }
        catch (Throwable ex)
        {
            throw SqlErrors.wrap(-22013, ex);
        }
    }

    void flush()
        throws java.sql.SQLException
    {
        channel.flush();
    }

    void close()
    {
        channel.close();
    }

    void setTimeout(int timeout)
        throws java.sql.SQLException
    {
        channel.setTimeout(timeout);
    }

    int overhead()
    {
        return 16;
    }

    /**
     * Size once encrypted; for example 96 plaintext bytes become 112.
     */
    int alignTo(int size)
    {
        return size + overhead();
    }
                
    byte[] encrypt(byte[] input, int offset, int length, byte[] key)
        throws Exception
    {
        nonce[8] = 0;
        nonce[9] = 0;
        nonce[10] = 0;
        nonce[11] = 0;
        sendSeq++;
        // Past Long.MAX_VALUE the counter wraps negative, and sending stops with -22118.
        if (sendSeq < 0)
        {
            throw SqlErrors.create(-22118);
        }

        for (int i = 7; i > -1; i--)
        {
            nonce[7-i] = (byte)(sendSeq >> (i * 8));
        }

        // Only the first 16 key bytes are used, giving AES-128 with a 128-bit tag.
        SecretKeySpec skey = new SecretKeySpec(key, 0, 16, "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec params = new GCMParameterSpec(128, nonce);
        c.init(Cipher.ENCRYPT_MODE, skey, params);

        // cipherBuffer is shared with decrypt and grows but never shrinks. The returned array may
        // be longer than the result and is overwritten by the next encrypt or decrypt, so its
        // bytes must be used first.
        if (cipherBuffer != null && cipherBuffer.length < (length + overhead()))
        {
            cipherBuffer = null;
        }
        if (cipherBuffer == null)
        {
            cipherBuffer = new byte[length + overhead()];
        }
        c.doFinal(input, offset, length, cipherBuffer, 0);
        return cipherBuffer;
    }

    byte[] decrypt(byte[] input, int offset, int length, byte[] key)
        throws Exception
    {
        nonce[8] = 1;
        nonce[9] = 0;
        nonce[10] = 0;
        nonce[11] = 0;
        recvSeq++;
        if (recvSeq < 0)
        {
            throw SqlErrors.create(-22118);
        }

        for (int i = 7; i > -1; i--)
        {
            nonce[7-i] = (byte)(recvSeq >> (i * 8));
        }

        SecretKeySpec skey = new SecretKeySpec(key, 0, 16, "AES");
        GCMParameterSpec param = new GCMParameterSpec(128, nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, skey, param);

        // The plaintext is length less the 16-byte tag. A tag mismatch makes doFinal throw a
        // GeneralSecurityException.
        if (cipherBuffer != null && cipherBuffer.length < (length - overhead()))
        {
            cipherBuffer = null;
        }
        if (cipherBuffer == null)
        {
            cipherBuffer = new byte[length - overhead()];
        }
        c.doFinal(input, offset, length, cipherBuffer, 0);
        return cipherBuffer;
    }

    /**
     * buf[offset..offset+n) holds a packet's start with its 4-byte length, and blockLen is the
     * full packet with prefix and tag. A short packet is completed from the channel, its first n-4
     * plaintext bytes go into buf and blockLen is returned. A whole packet is decrypted in place
     * and n less 16 is returned.
     */
    int endPacket(byte[] buf, int offset, int n, int blockLen)
        throws java.sql.SQLException
    {
        try
        {
            if (n < blockLen)
            {
                int bytesRead = n;

                if (buffer != null && buffer.length < blockLen)
                {
                    buffer = null;
                }
                if (buffer == null)
                {
                    buffer = new byte[blockLen];
                }
                System.arraycopy(buf, offset, buffer, 0, n);
                while ((blockLen - n) > 0)
                {
                    int count = channel.read(buffer, n, blockLen - n);
                    if (count < 0)
                    {
                        throw new java.io.EOFException();
                    }
                    n += count;
                }

                // buffer now refers to the array decrypt returned. Example: blockLen 120 and n 50
                // read 70 more bytes and decrypt 116 bytes to 100. 46 are copied to buf, and
                // readPos 46 with readLimit 100 leave 54 for read.
                buffer = decrypt(buffer, 4, blockLen-4, key);
                System.arraycopy(buffer, 0, buf, offset + 4, bytesRead - 4);
                readPos = bytesRead - 4;
                readLimit = blockLen - (4 + overhead());
            }
            else
            {
                // Example: n 120 decrypts 116 bytes into 100 bytes of plaintext written after the
                // prefix, and 104 is returned.
                System.arraycopy(decrypt(buf, offset+4, n-4, key), 0, buf, offset+4, n- (4+overhead()));
                n -= overhead();
                readPos = 0;
                readLimit = 0;
            }
        }
        catch (GeneralSecurityException gse)
        {
            // A GCM failure, such as a tag mismatch, discards buffered plaintext and is rethrown.
            // Other errors, such as a failed read of the block's rest, are traced and rethrown as
            // a receive error.
            readPos = 0;
            readLimit = 0;
            DebugLog.traceWithStack (gse.getClass().getName() + ", EndPacket error: " + gse.getMessage());
            // Leaves as an unchecked IllegalStateException, not as an SQLException.
            throw new IllegalStateException("EndPacket error: " + gse.getMessage(), gse);
        }
        catch (Throwable throwable)
        {
            DebugLog.traceWithStack (throwable.getClass().getName() + ", EndPacket error: " + throwable.getMessage());
            throw SqlErrors.wrap(-22014, throwable);
        }
        return n;
    }
}
