/*
 * Base for rebuilding output from an ordered list of target hashes and a map of content nodes
 * keyed by hash. Construction fails fast, listing every missing hash, when any target hash has no
 * node.
 */
package io.takari.jarmony.hashing;

import io.takari.jarmony.hashing.ImmutableMerkleTree.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

abstract class HashReconstituter {

  final Collection<Hash> hashes;

  final Map<String, Node> nodesByHash;

  public HashReconstituter(Collection<Hash> hashes, Map<String, Node> nodesByHash) {
    this.hashes = hashes;
    this.nodesByHash = nodesByHash;
    // Validation runs in the constructor, so no subclass instance exists with an incomplete
    // source.
    validate();
  }

  private void validate() {
    List<String> missing = new ArrayList<String>();

    for (Hash hash : hashes) {
      if (!nodesByHash.containsKey(hash.hash)) {
        missing.add(hash.hash);
      }
    }

    if (!missing.isEmpty()) {
      throw new RuntimeException("Source is incomplete, missing: " + missing);
    }
  }

  /**
   * One target entry: its content hash and its timestamp.
   */
  static class Hash {
    public final String hash;
    public final long timestamp;

    public Hash(String hash, long timestamp) {
      this.hash = hash;
      this.timestamp = timestamp;
    }
  }
}
