/*
 * Holds one tree entry: the zip header fields inherited from FileMetadata plus content and a
 * cached hash. There are three ways to create one. Builder takes a zip entry and reads its content
 * into memory. from takes a file on disk, which is read only when needed, optionally with a
 * supplied hash. directory creates a content-less marker. copy pairs another entry's header fields
 * with this entry's content. The content, hash and directory flag are transient, so serialization
 * keeps only the header fields.
 */
package io.takari.jarmony.hashing;

import static com.google.common.base.Charsets.UTF_8;

import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import io.takari.jarmony.common.Hashes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

class FileData extends FileMetadata {

  private transient ByteSource data;
  private transient String precomputedHash;
  private transient boolean directory;

  private FileData() {}

  public ByteSource getBytes() {
    return data;
  }

  /**
   * Computes the hash on the first call and caches it; when a hash was supplied, the content is
   * never read here.
   */
  public String hash() {
    if (precomputedHash != null) {
      return precomputedHash;
    }
    return precomputedHash = Hashes.of(data);
  }

  public boolean isDirectory() {
    return directory;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public int getCompressionMethod() {
    return compressionMethod;
  }

  public long getCompressedSize() {
    return compressedSize;
  }

  public static Builder from(ZipArchiveEntry entry) {
    return new Builder(entry);
  }

  /**
   * Directory markers have empty content and time -1.
   */
  public static FileData directory() {
    FileData fileData = new FileData();
    fileData.data = ByteSource.empty();
    fileData.time = -1L;
    fileData.directory = true;
    return fileData;
  }

  public static FileData from(File file) {
    return from(file, (String) null);
  }

  public static FileData from(File file, File sha1) {
    try {
      // Uses the sidecar's whole text verbatim as the hash string, and wraps any read failure in a
      // RuntimeException.
      return from(file, Files.toString(sha1, UTF_8));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * A null sha1 makes hash compute the value from the content later. Size and time are taken now,
   * but the bytes are read later.
   */
  public static FileData from(File file, String sha1) {
    FileData fileData = new FileData();
    fileData.data = Files.asByteSource(file);
    fileData.precomputedHash = sha1;
    fileData.actualSize = file.length();
    fileData.time = file.lastModified();
    return fileData;
  }

  public long getTime() {
    return time;
  }

  /**
   * Returns the number of bytes copied and closes only the input it opened; directories write
   * nothing and return 0.
   */
  public long writeTo(OutputStream out) throws IOException {
    if (!isDirectory()) {
      try (InputStream in = data.openBufferedStream()) {
        return ByteStreams.copy(in, out);
      }
    }
    return 0L;
  }

  public long getCrc() {
    return crc;
  }

  public long getExternalAttributes() {
    return externalAttributes;
  }

  public int getPlatform() {
    return platform;
  }

  public int getVersionMadeBy() {
    return versionMadeBy;
  }

  public int getVersionRequired() {
    return versionRequired;
  }

  public byte[] getExtra() {
    return extra;
  }

  public int getGeneralPurposeBit() {
    return generalPurposeBit;
  }

  /**
   * Takes the header fields from meta and the content and directory flag from this entry. The
   * actual size and cached hash are not carried over, so hash recomputes from the content.
   */
  public FileData copy(FileMetadata meta) {
    FileData copy = new FileData();

    copy.generalPurposeBit = meta.generalPurposeBit;
    copy.versionMadeBy = meta.versionMadeBy;
    copy.versionRequired = meta.versionRequired;
    copy.extra = meta.extra;
    copy.platform = meta.platform;
    copy.externalAttributes = meta.externalAttributes;
    copy.crc = meta.crc;
    copy.compressedSize = meta.compressedSize;
    copy.compressionMethod = meta.compressionMethod;
    copy.time = meta.time;
    copy.comment = meta.comment;

    copy.directory = directory;
    copy.data = data;

    return copy;
  }

  public static class Builder {

    private final FileData fileData;

    /**
     * Captures every header field of the zip entry up front, including its directory flag.
     */
    public Builder(ZipArchiveEntry entry) {
      this.fileData = new FileData();
      this.fileData.generalPurposeBit = entry.getRawFlag();
      this.fileData.versionMadeBy = entry.getVersionMadeBy();
      this.fileData.versionRequired = entry.getVersionRequired();
      this.fileData.extra = entry.getExtra();
      this.fileData.platform = entry.getPlatform();
      this.fileData.externalAttributes = entry.getExternalAttributes();
      this.fileData.crc = entry.getCrc();
      this.fileData.compressedSize = entry.getCompressedSize();
      this.fileData.actualSize = entry.getSize();
      this.fileData.compressionMethod = entry.getMethod();
      this.fileData.time = entry.getTime();
      this.fileData.comment = entry.getComment();
      this.fileData.directory = entry.isDirectory();
    }

    /**
     * Reads the stream fully into memory for files and leaves it open for the caller; directories
     * ignore the stream.
     */
    public FileData build(InputStream in) throws IOException {
      fileData.data =
          fileData.directory ? ByteSource.empty() : ByteSource.wrap(ByteStreams.toByteArray(in));
      return fileData;
    }
  }
}
