package com.soldetix.ice.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of the encrypted files (the licence file serial.properties and modules.acl).
 * Their format is not part of this source and is not implemented: the stream decodes
 * nothing and refuses to be opened or read.
 */
public class ICEEncryptedInputStream extends FilterInputStream
{
    static final String REFUSED = "Encrypted files (licence file, modules.acl) cannot be decoded: the encrypted format is not implemented in this build.";

    /**
     * @throws IOException always: the encrypted format is not implemented
     */
    public ICEEncryptedInputStream(InputStream in) throws IOException
    {
        super(in);
        // The wrapped stream is left open and stays owned by the caller, which must close it after
        // this throws.
        throw new IOException(REFUSED);
    }

    @Override
    public int read() throws IOException
    {
        // Both read forms are overridden so neither FilterInputStream read path reaches the
        // wrapped stream.
        throw new IOException(REFUSED);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        throw new IOException(REFUSED);
    }
}
