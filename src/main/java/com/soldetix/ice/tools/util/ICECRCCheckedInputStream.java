package com.soldetix.ice.tools.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Input stream that computes the CRC-32 of the data read through it and, when the end of the data
 * is reached, throws an IOException if it differs from the expected one.
 */
public class ICECRCCheckedInputStream extends FilterInputStream
{
    private final CRC32 crc = new CRC32();
    private final long expectedCrc;
    private boolean checked = false;

    /**
     * @param in          the stream to read
     * @param expectedCrc the expected CRC-32, or -1 when unknown (no check)
     */
    public ICECRCCheckedInputStream(InputStream in, long expectedCrc)
    {
        super(in);
        this.expectedCrc = expectedCrc;
    }

    public int read() throws IOException
    {
        int b = in.read();
        if (b == -1)
        {
            check();
        }
        else
        {
            crc.update(b);
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = in.read(buffer, offset, length);
        if (count == -1)
        {
            check();
        }
        else
        {
            crc.update(buffer, offset, count);
        }
        return count;
    }

    public long skip(long n) throws IOException
    {
        // skipped data must enter the CRC too
        byte[] buffer = new byte[8192];
        long total = 0;
        while (total < n)
        {
            // Skipping goes through read, so skipped bytes enter the CRC and reaching the end of
            // data during a skip still triggers the check.
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - total));
            if (count == -1)
            {
                break;
            }
            total += count;
        }
        return total;
    }

    /**
     * Rewinding would feed the same bytes into the CRC a second time, so mark and reset are
     * refused.
     */
    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readlimit)
    {
    }

    public void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    /**
     * Returns the CRC-32 of the data read so far.
     */
    public long getCrc()
    {
        return crc.getValue();
    }

    private void check() throws IOException
    {
        // The comparison runs once, when the end of data is first reached. After a mismatch has
        // thrown, later reads at the end return -1 without throwing again. An expected value of -1
        // turns the check off.
        if (!checked && expectedCrc != -1 && crc.getValue() != expectedCrc)
        {
            checked = true;
            throw new IOException("CRC error: expected " + Long.toHexString(expectedCrc) + ", found " + Long.toHexString(crc.getValue()));
        }
        checked = true;
    }
}
