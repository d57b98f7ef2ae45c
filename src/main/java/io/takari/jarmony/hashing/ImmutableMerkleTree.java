/*
 * Builds an immutable Merkle tree over archive entries, where each Node hashes its file data, its
 * own name when it is a childless directory, or the ordered list of its children's hashes. The
 * tree constructor walks every node once and indexes each one by its hash. Children enter that
 * index before their parents, and the root comes last. Lookups, the timestamped hash list and
 * one-way diffs all read that index, while collect() rebuilds a name-keyed view by walking the
 * nodes.
 */
package io.takari.jarmony.hashing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import io.takari.jarmony.common.Hashes;
import io.takari.jarmony.hashing.HashReconstituter.Hash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImmutableMerkleTree {

  public static class Node {

    private final String name;
    private final Map<String, Node> children;
    private final FileData data;

    /**
     * Cached result of hash(); rehash() never writes it, and two threads may both compute it.
     */
    private volatile String hash;

    Node(String name, Map<String, Node> children, FileData data) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Invalid name");
      this.name = name;
      this.data = data;
      // ImmutableMap keeps the caller's iteration order, which fixes the order in which
      // rehashInternal combines child hashes.
      this.children = ImmutableMap.copyOf(children);
    }

    public String name() {
      return name;
    }

    public Map<String, Node> getChildren() {
      return children;
    }

    public String hash() {
      if (hash != null) return hash;

      // The map filled here is discarded; only the tree constructor keeps a hash-to-node index.
      return hash = rehash(new HashMap<String, Node>());
    }

    public String rehash(Map<String, Node> hashes) {
      String hash = rehashInternal(hashes);

      // When two nodes share a hash, the one visited later replaces the earlier one as the map
      // value.
      hashes.put(hash, this);

      return hash;
    }

    public String rehashInternal(Map<String, Node> leafHashes) {
      // A file's hash comes only from its FileData, never from its name.
      if (isContentLeaf()) return data.hash();
      else if (children.isEmpty()) return Hashes.of(name);

      // Example: a directory holding a and b hashes Hashes.of([hash(a), hash(b)]), so a different
      // child order gives a different hash.
      List<String> childHashes = new ArrayList<String>(children.size());

      for (Node n : children.values()) {
        childHashes.add(n.rehash(leafHashes));
      }

      return Hashes.of(childHashes);
    }

    public FileData getData() {
      return data;
    }

    public boolean shouldEmit() {
      // A negative timestamp marks a node that both jar writers skip.
      if (data.getTime() < 0) return false;

      return true;
    }

    public boolean isDirectory() {
      if (name.endsWith("/") || data.isDirectory()) return true;

      return false;
    }

    public boolean isContentLeaf() {
      return !isDirectory();
    }

    @Override
    public String toString() {
      return "Node{" + "hash='" + hash() + '\'' + ", name=" + name + ", children=" + children
          + '}';
    }

    Node copy(String name, FileMetadata metadata) {
      Node copy = new Node(name, children, data.copy(metadata));

      // A childless directory hashes its name, so copying one under a new name throws
      // IllegalStateException.
      Preconditions.checkState(copy.hash().equals(this.hash()), "Copy failed.");

      return copy;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Node node = (Node) o;

      if (!children.equals(node.children)) return false;
      if (!hash().equals(node.hash())) return false;
      if (!name.equals(node.name)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Mixes the same three fields that equals compares, keeping the two consistent.
      int result = name.hashCode();
      result = 31 * result + hash().hashCode();
      result = 31 * result + children.hashCode();
      return result;
    }
  }

  final Node root;

  private final Map<String, Node> hashes;
  private final TreeManifest metadata;

  public ImmutableMerkleTree(Node root, TreeManifest metadata) {
    Map<String, Node> hashes = new LinkedHashMap<String, Node>();

    root.rehash(hashes);

    this.root = root;
    this.metadata = metadata;
    this.hashes = ImmutableMap.copyOf(hashes);
  }

  public TreeManifest metadata() {
    return metadata;
  }

  public Collection<Hash> hashes() {
    List<Hash> hashes = new ArrayList<Hash>(this.hashes.size());

    for (String h : this.hashes.keySet()) {
      hashes.add(new Hash(h, this.hashes.get(h).getData().getTime()));
    }

    return hashes;
  }

  public Map<String, Node> nodes() {
    return hashes;
  }

  public Map<String, Node> collect() {
    Map<String, Node> all = new LinkedHashMap<String, Node>(hashes.size());

    collect(all, root);

    return all;
  }

  private static void collect(Map<String, Node> all, Node current) {
    // Keyed by name in pre-order; a repeated name keeps the last node visited.
    all.put(current.name(), current);

    for (Node child : current.children.values()) {
      collect(all, child);
    }
  }

  // assumes a one way diff, where you only care about changes in that but not this
  public Collection<Node> diff(ImmutableMerkleTree that) {
    // Example: if that holds hashes {a, b, c} and this holds {b, d}, the result is the nodes for a
    // and c, in HashMap order.
    Map<String, Node> copy = new HashMap<String, Node>(that.nodes());

    copy.keySet().removeAll(this.nodes().keySet());

    return new ArrayList<Node>(copy.values());
  }

  @VisibleForTesting
  public void print() {
    List<String> names = new ArrayList<String>();

    for (Map.Entry<String, Node> e : hashes.entrySet()) {
      names.add(e.getValue().name);
    }

    Collections.sort(names);

    for (String name : names) {
      System.out.println(name);
    }
  }
}
