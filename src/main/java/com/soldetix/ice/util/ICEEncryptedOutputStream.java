package com.soldetix.ice.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer of the encrypted files (the licence file serial.properties and modules.acl).
 * Their format is not part of this source and is not implemented: the stream encodes
 * nothing and refuses to be opened or written.
 */
public class ICEEncryptedOutputStream extends FilterOutputStream
{
    static final String REFUSED = "Encrypted files (licence file, modules.acl) cannot be written: the encrypted format is not implemented in this build.";

    /**
     * @throws IOException always: the encrypted format is not implemented
     */
    public ICEEncryptedOutputStream(OutputStream out) throws IOException
    {
        super(out);
        // The wrapped stream is left open and stays owned by the caller, which must close it after
        // this throws.
        throw new IOException(REFUSED);
    }

    @Override
    public void write(int b) throws IOException
    {
        // Both write forms are overridden so no FilterOutputStream path, write(byte[]) included,
        // reaches the wrapped stream.
        throw new IOException(REFUSED);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        throw new IOException(REFUSED);
    }
}
