package com.soldetix.muse.proxy.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A chunk of bytes passed through an object stream. Only the first <code>offset</code> bytes of
 * <code>bytes</code> are valid: <code>offset</code> is the count of valid bytes, not a start
 * position.
 */
public class ByteArray implements Serializable {

  /**
   * A fixed serialVersionUID keeps the serialized form readable across builds as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /** The chunk data. */
  public byte[] bytes;

  /** The number of valid bytes at the start of <code>bytes</code>. */
  public int offset;

  /**
   * An empty chunk with room for <code>size</code> bytes; the reader sets <code>offset</code> after
   * filling it.
   */
  public ByteArray(int size) {
    this.bytes = new byte[size];
    this.offset = 0;
  }

  /**
   * A chunk whose bytes are all valid.
   */
  public ByteArray(byte[] bytes) {
    // A null array throws NullPointerException here.
    this(bytes, bytes.length);
  }

  /**
   * A chunk with the first <code>length</code> bytes valid.
   */
  public ByteArray(byte[] bytes, int length) {
    // The array is kept by reference, not copied, so later writes to it change this chunk.
    this.bytes = bytes;
    this.offset = length;
  }

  /**
   * The number of valid bytes.
   */
  public int length() {
    return offset;
  }

  /**
   * Writes the valid bytes to the stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    // A zero or negative offset writes nothing.
    if (offset > 0) {
      out.write(bytes, 0, offset);
    }
  }
}
