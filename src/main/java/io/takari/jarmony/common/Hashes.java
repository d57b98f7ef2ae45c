/*
 * Computes SHA-1 digests of strings, string lists, byte sources and byte arrays, and returns each
 * as a lowercase hex string.
 */
package io.takari.jarmony.common;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class Hashes {

  private Hashes() {}

  private static final HashFunction hashing = Hashing.sha1();

  public static String of(String string) {
    return hashing.hashString(string, Charsets.UTF_8).toString();
  }

  /**
   * Sorts the caller's list in place, so element order does not change the hash: [b, a] and [a, b]
   * both hash "[a, b]". The list must therefore be mutable.
   */
  public static String of(List<String> strings) {
    Collections.sort(strings);
    return hashing.hashString(strings.toString(), Charsets.UTF_8).toString();
  }

  /**
   * Reads the whole source into memory before hashing, and a read failure becomes unchecked.
   */
  public static String of(ByteSource source) {
    try {
      return hashing.hashBytes(source.read()).toString();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public static String of(byte[] bytes) {
    return hashing.hashBytes(bytes).toString();
  }
}
