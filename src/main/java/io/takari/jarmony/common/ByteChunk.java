/*
 * Pairs an input stream with a byte count and a tag marking it as a whole file or a patch. The
 * file factories open a stream on disk and record the file's length at open time; whoever receives
 * the chunk must close the stream.
 */
package io.takari.jarmony.common;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ByteChunk {

  public final InputStream stream;
  public final long available;
  public final Kind kind;

  public enum Kind {
    WHOLE,
    PATCH
  }

  public ByteChunk(InputStream stream, long available) {
    this(stream, available, Kind.WHOLE);
  }

  public ByteChunk(InputStream stream, long available, Kind kind) {
    this.stream = stream;
    this.available = available;
    this.kind = kind;
  }

  public static ByteChunk patch(File diskFile) {
    return of(diskFile, Kind.PATCH);
  }

  public static ByteChunk whole(File diskFile) {
    return of(diskFile, Kind.WHOLE);
  }

  /**
   * A missing file surfaces as an unchecked exception through Throwables.propagate.
   */
  private static ByteChunk of(File diskFile, Kind kind) {
    try {
      return new ByteChunk(new FileInputStream(diskFile), diskFile.length(), kind);
    } catch (FileNotFoundException e) {
      throw Throwables.propagate(e);
    }
  }
}
