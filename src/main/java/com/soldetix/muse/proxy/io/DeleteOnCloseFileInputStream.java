package com.soldetix.muse.proxy.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A FileInputStream over a temporary file that deletes the file once the stream is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {

  private File file;

  public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
    super(file);
    this.file = file;
  }

  @Override
  public void close() throws IOException {
    try {
      // Deletion sits in finally so the file is removed even when closing the stream throws.
      super.close();
    }
    finally {
      // The file is removed only once, even if close is called again.
      if (file != null) {
        // The result of delete is ignored, so a file that cannot be removed stays on disk without
        // notice.
        file.delete();
        file = null;
      }
    }
  }
}
