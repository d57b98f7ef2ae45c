package io.takari.jarmony.hashing.java.util.zip;

/**
 * An entry for ZipOutputStream. Every header field is written as it is set here, nothing is
 * derived from the data.
 */
public class ZipEntry {

  final String name;
  long time;
  int method;
  long compressedSize;
  long crc;
  long size;
  /**
   * Never null, since setExtra maps null to empty, so writers can take its length directly.
   */
  byte[] extra = new byte[0];
  long externalAttributes;
  /**
   * Goes into the high byte of the version-made-by field in the central header.
   */
  int platform;
  int versionRequired;
  int versionMadeBy;
  /**
   * Bit 3 moves crc and sizes from the local header to a data descriptor after the data.
   */
  int flag;

  /**
   * Where the local header starts, for the central directory.
   */
  long offset;

  public ZipEntry(String name) {
    this.name = name;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public void setCompressedSize(long compressedSize) {
    this.compressedSize = compressedSize;
  }

  public void setCrc(long crc) {
    this.crc = crc;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setExtra(byte[] extra) {
    this.extra = extra == null ? new byte[0] : extra;
  }

  public void setExternalAttributes(long externalAttributes) {
    this.externalAttributes = externalAttributes;
  }

  public void setPlatform(int platform) {
    this.platform = platform;
  }

  public void setVersionRequired(int versionRequired) {
    this.versionRequired = versionRequired;
  }

  public void setVersionMadeBy(int versionMadeBy) {
    this.versionMadeBy = versionMadeBy;
  }

  public void setFlag(int flag) {
    this.flag = flag;
  }
}
