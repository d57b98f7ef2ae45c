/*
 * Holds the per-entry zip header fields that FileData inherits and exposes through getters, so
 * that an entry can be written back with the same headers.
 */
package io.takari.jarmony.hashing;

public class FileMetadata {

  /**
   * Raw flag bits as returned by the zip entry's getRawFlag.
   */
  protected int generalPurposeBit;
  protected int versionMadeBy;
  protected int versionRequired;
  protected byte[] extra;
  protected int platform;
  protected long externalAttributes;
  protected long crc;
  protected long compressedSize;
  protected long actualSize;
  protected int compressionMethod;
  /**
   * Entry time as returned by the zip entry or the file's last-modified value, and -1 for
   * directory markers.
   */
  protected long time;
  protected String comment;

  protected long createdTime;
  protected long lastAccessTime;
  protected long modifiedTime;

  public void setTime(long time) {
    this.time = time;
  }

  public int getCompressionMethod() {
    return compressionMethod;
  }

  public long getCompressedSize() {
    return compressedSize;
  }

  public long getTime() {
    return time;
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
}
