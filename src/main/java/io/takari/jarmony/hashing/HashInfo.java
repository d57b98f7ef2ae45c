/*
 * Pairs an entry's metadata with its hash. Equality and hashCode use only the hash, so hash must
 * be set before use in equals or hash-based collections.
 */
package io.takari.jarmony.hashing;

public class HashInfo {

  public FileMetadata metadata;

  public String hash;

  public HashInfo() {}

  public HashInfo(FileMetadata metadata, String hash) {
    this.metadata = metadata;
    this.hash = hash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ( ! (o instanceof HashInfo)) {
      return false;
    }

    HashInfo hashInfo = (HashInfo) o;

    return hash.equals(hashInfo.hash);

  }

  @Override
  public int hashCode() {
    return hash.hashCode();
  }
}
