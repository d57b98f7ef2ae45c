/*
 * Builds the difference between two hashed archives and rebuilds the target archive from a local
 * source file plus that difference. diff keeps the target tree's ordered hash list and manifest
 * alongside the changed nodes. rebuild rehashes the local file, overlays the changed nodes by hash
 * and passes the merged map to JarReconstituter, which writes the output. The output stream is
 * closed whether or not the rebuild succeeds.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import io.takari.jarmony.common.Streams;
import io.takari.jarmony.hashing.HashReconstituter.Hash;
import io.takari.jarmony.hashing.ImmutableMerkleTree.Node;
import io.takari.jarmony.hashing.Jarmony.Result;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ArchiveDelta {

  public final Collection<Node> diffs;

  public final Collection<Hash> targetHashes;

  public final TreeManifest metadata;

  public ArchiveDelta(Collection<Node> diffs, Collection<Hash> targetHashes,
      TreeManifest metadata) {
    // Copies into immutable lists, so later changes to the caller's collections do not alter this
    // delta; Guava rejects null elements here.
    this.targetHashes = ImmutableList.copyOf(targetHashes);
    this.diffs = ImmutableList.copyOf(diffs);
    this.metadata = metadata;
  }

  public static ArchiveDelta diff(ImmutableMerkleTree from, ImmutableMerkleTree to) {

    return new ArchiveDelta(from.diff(to), to.hashes(), to.metadata());
  }

  public Result rebuild(File from, OutputStream to) throws IOException {

    ImmutableMerkleTree one = new JarHasher(from).hash();
    long bytesDifferent = 0;

    // Source nodes come first so a diff node with the same hash replaces the local one.
    Map<String, Node> nodesByHash = new HashMap<String, Node>(one.nodes());
    for (Node diff : diffs) {
      nodesByHash.put(diff.hash(), diff);
      // Sums the stored (compressed) sizes of the changed nodes; for example, diffs of 100 and 250
      // compressed bytes report 350.
      bytesDifferent += diff.getData().getCompressedSize();
    }

    try {
      long bytesWritten = new JarReconstituter(targetHashes, nodesByHash).build(to, metadata);
      return new Result(diffs.size(), bytesDifferent, bytesWritten);
    } catch (IOException e) {
      // Rethrows the checked IOException wrapped in a RuntimeException, so callers see an
      // unchecked failure.
      throw Throwables.propagate(e);
    } finally {
      // Closes the caller's stream on every path, including failure.
      Streams.close(to);
    }
  }
}
