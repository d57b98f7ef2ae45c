package io.takari.jarmony.hashing.java.util.zip;

import com.google.common.io.CountingOutputStream;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Writes a zip archive that takes its headers from the entries as they were set, so an archive
 * rebuilt from the fields and contents of another one equals it byte for byte. DEFLATED data is
 * compressed at the default level, any other method is written as is.
 */
public class ZipOutputStream extends OutputStream {

  private static final int LOCAL_HEADER = 0x04034b50;
  private static final int DATA_DESCRIPTOR = 0x08074b50;
  private static final int CENTRAL_HEADER = 0x02014b50;
  private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;

  /**
   * General purpose flag bit 3: crc and sizes follow the data instead of the local header.
   */
  private static final int DESCRIPTOR_FLAG = 8;

  private final CountingOutputStream counter;
  private final LittleEndianDataOutputStream out;
  private final Charset charset;
  /**
   * nowrap gives raw deflate data without the zlib header and checksum, the form a zip entry
   * holds.
   */
  private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
  private final byte[] buffer = new byte[8192];
  private final List<ZipEntry> entries = new ArrayList<>();

  private ZipEntry current;

  public ZipOutputStream(OutputStream out, Charset charset) {
    this.counter = new CountingOutputStream(out);
    this.out = new LittleEndianDataOutputStream(counter);
    this.charset = charset;
  }

  public void putNextEntry(ZipEntry entry) throws IOException {
    // Taken before the signature, since the central directory points at the start of the local
    // header.
    entry.offset = counter.getCount();
    byte[] name = entry.name.getBytes(charset);
    out.writeInt(LOCAL_HEADER);
    // With the descriptor flag the local header holds zeros for crc and sizes; closeEntry writes
    // the real values after the data.
    writeFields(entry, name, (entry.flag & DESCRIPTOR_FLAG) == 0);
    out.write(name);
    out.write(entry.extra);
    current = entry;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    // Only valid between putNextEntry and closeEntry. Stored data is copied as is, and crc and
    // sizes are never checked against it.
    if (current.method != Deflater.DEFLATED) {
      out.write(bytes, offset, length);
      return;
    }
    deflater.setInput(bytes, offset, length);
    // Drains the deflater before returning, because the next setInput replaces whatever input it
    // has not yet consumed.
    while (!deflater.needsInput()) {
      deflate();
    }
  }

  public void closeEntry() throws IOException {
    if (current.method == Deflater.DEFLATED) {
      deflater.finish();
      while (!deflater.finished()) {
        deflate();
      }
      // Reset so the next entry starts a fresh deflate stream.
      deflater.reset();
    }
    if ((current.flag & DESCRIPTOR_FLAG) != 0) {
      out.writeInt(DATA_DESCRIPTOR);
      // Sizes and crc are cut to 32 bits; there is no zip64 form.
      out.writeInt((int) current.crc);
      out.writeInt((int) current.compressedSize);
      out.writeInt((int) current.size);
    }
    entries.add(current);
    current = null;
  }

  @Override
  public void close() throws IOException {
    long start = counter.getCount();
    for (ZipEntry entry : entries) {
      byte[] name = entry.name.getBytes(charset);
      out.writeInt(CENTRAL_HEADER);
      // Platform in the high byte, e.g. platform 3 and version 20 give 0x0314.
      out.writeShort(entry.versionMadeBy | entry.platform << 8);
      // The central header always carries crc and sizes, whatever the flag.
      writeFields(entry, name, true);
      out.writeShort(0); // comment length
      out.writeShort(0); // disk number
      out.writeShort(0); // internal attributes
      out.writeInt((int) entry.externalAttributes);
      out.writeInt((int) entry.offset);
      out.write(name);
      out.write(entry.extra);
    }
    long end = counter.getCount();
    out.writeInt(END_OF_CENTRAL_DIRECTORY);
    out.writeShort(0); // this disk
    out.writeShort(0); // disk of the central directory
    // Entries on this disk, then in total; both 16-bit fields.
    out.writeShort(entries.size());
    out.writeShort(entries.size());
    // Size of the central directory, then its offset from the start of the archive.
    out.writeInt((int) (end - start));
    out.writeInt((int) start);
    out.writeShort(0); // comment length
    // Frees the deflater's native memory; the stream cannot write after this.
    deflater.end();
    out.close();
  }

  /**
   * The fields that the local and the central header share, from the version required to the
   * extra field's length.
   */
  private void writeFields(ZipEntry entry, byte[] name, boolean withSizes) throws IOException {
    out.writeShort(entry.versionRequired);
    out.writeShort(entry.flag);
    out.writeShort(entry.method);
    out.writeInt(dosTime(entry.time));
    out.writeInt(withSizes ? (int) entry.crc : 0);
    out.writeInt(withSizes ? (int) entry.compressedSize : 0);
    out.writeInt(withSizes ? (int) entry.size : 0);
    out.writeShort(name.length);
    out.writeShort(entry.extra.length);
  }

  private void deflate() throws IOException {
    int length = deflater.deflate(buffer);
    out.write(buffer, 0, length);
  }

  /**
   * MS-DOS time and date in the default time zone, time in the low half.
   */
  private static int dosTime(long time) {
    LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
    // Years since 1980 in bits 25 to 31 and seconds halved, so 12:00:59 is stored as 12:00:58. The
    // local zone makes the bytes depend on the machine's time zone.
    return (local.getYear() - 1980) << 25 | local.getMonthValue() << 21
        | local.getDayOfMonth() << 16 | local.getHour() << 11 | local.getMinute() << 5
        | local.getSecond() >> 1;
  }
}
