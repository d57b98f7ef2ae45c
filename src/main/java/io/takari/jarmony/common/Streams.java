/*
 * Small I/O helpers: closing with unchecked failures, byte-for-byte comparison of streams or
 * files, copying a stream into a file through channels, and writing a string to a file.
 */
package io.takari.jarmony.common;

import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public final class Streams {

  private Streams() {}

  public static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads both streams to the end into memory, so contents of any length are compared whole; the
   * streams are not closed here.
   */
  public static boolean equals(InputStream one, InputStream two) throws IOException {
    return Arrays.equals(ByteStreams.toByteArray(one), ByteStreams.toByteArray(two));
  }

  public static boolean equals(File one, File two) throws IOException {
    try (InputStream first = new FileInputStream(one); InputStream second = new FileInputStream(two)) {
      return equals(first, second);
    }
  }

  /**
   * Writes from position 0 and returns the number of bytes actually moved, which is fewer than
   * count when the input runs out first.
   */
  public static long zerocopy(InputStream in, File out, long count) {
    // CREATE with TRUNCATE_EXISTING, so an existing longer file keeps no trailing bytes.
    try (FileChannel outChannel = FileChannel.open(out.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING); ReadableByteChannel inChannel = Channels.newChannel(in);) {
      return outChannel.transferFrom(inChannel, 0, count);
    } catch (IOException failure) {
      throw Throwables.propagate(failure);
    }
  }

  /**
   * FileWriter replaces any existing content and encodes with the platform default charset.
   */
  public static void writeContents(File file, String data) throws IOException {
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(data);
      writer.flush();
    }
  }
}
