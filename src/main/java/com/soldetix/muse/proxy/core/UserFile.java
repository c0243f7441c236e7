/*
 * Named file whose contents are read and written through the returned byte streams.
 */
package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface UserFile {

    String getName();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

}
