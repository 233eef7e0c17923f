/*
 * Turns a stream of fixed-width big-endian values into bytes, reading at most len source bytes.
 * Each value of lengthSize bytes is either encoded through SqlErrors.encodeUtf8 when blockSize is
 * 4, or split into bytes. The first byte is returned at once and the rest wait in pending for the
 * next read calls.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

class DecodingInputStream extends InputStream
{
    InputStream source;
    long remaining;
    int blockSize;
    int lengthSize;
    byte[] pending;
    int pendingCount;
    boolean eof = false;

    public DecodingInputStream(InputStream source, long len, int lengthSize, int blockSize)
    {
        this.source = source;
        remaining = len;
        this.lengthSize = lengthSize;
        this.blockSize = blockSize;
        pending = new byte[blockSize-1];
        pendingCount = 0;
    }

    public int read()
        throws IOException
    {
        if (pendingCount == 0)
        {
            int value = 0;
            int b;
            for (int i = 0;  i<lengthSize;  i++)
            {
                b = source.read();
                // remaining counts source bytes left. When it was already 0, the decrement yields
                // -1 and marks the end. Once eof is set, each read with nothing pending returns
                // -1, and a value cut short is dropped.
                if (!eof && b != -1 && --remaining != -1)
                {
                    value = (value << 8) | (b & 0xff);
                }
                else
                {
                    eof = true;
                    return -1;
                }
            }

            if (blockSize == 4)
            {
                value = SqlErrors.encodeUtf8(pending, 0, value);

                b = SqlErrors.unsigned(pending[0]);
                // pending is popped from its end, so the bytes after the first are stored
                // reversed. With two of them, pending[0] takes the last so that pending[1] comes
                // out first.
                pendingCount = value - 1;

                switch(pendingCount)
                {
                    case 3:
                        pending[0] = pending[3];
                        pending[3] = pending[1];
                        pending[1] = pending[2];
                        pending[2] = pending[0];
                        break;

                    case 2:
                        pending[0] = pending[2];
                        break;

                    case 1:
                        pending[0] = pending[1];
                        break;

                    default:
                        break;
                }
                value = b;
            }
            else
            {
                // Stores low bytes first, so the pops give big-endian order. Example: blockSize 2
                // and value 0x1234 return 0x12 now and 0x34 next.
                for (int j = 0; j < pending.length; j++)
                {
                    pending[pendingCount++] = (byte)(value & 0xff);
                    value >>= 8;
                }
            }

            // A value still above 255 after the split cannot be one byte, so it becomes '?'.
            return (value > 255) ? '?' : value;
        }
        else
        {
            return SqlErrors.unsigned(pending[--pendingCount]);
        }
    }
}
