/*
 * Accumulates slash-separated paths with their FileData into a mutable tree of nodes, then freezes
 * it into an ImmutableMerkleTree and records each added name with its node's data and hash in the
 * tree's TreeManifest. Paths are inserted one segment at a time under a root, creating directory
 * nodes for missing parents; children are keyed by segment, with a trailing slash for directories.
 * A separate list of added names decides which entries, and in what order, reach the manifest.
 * build snapshots the tree, so adds made afterwards are not in its result.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MerkleTreeBuilder {
  /**
   * Names in the order added, duplicates included; the no-argument constructor leaves the root out
   * of it.
   */
  private final List<String> directory = new ArrayList<String>();
  private final MutableNodeBuilder root;

  public MerkleTreeBuilder() {
    root = new MutableNodeBuilder("/", FileData.directory());
  }

  public MerkleTreeBuilder(File file) {
    this(file.getName(), FileData.from(file));
  }

  public MerkleTreeBuilder(String name, FileData data) {
    root = new MutableNodeBuilder(name, data);
    directory.add(name);
  }

  static interface NodeBuilder {
    public String name();

    public ImmutableMerkleTree.Node toNode();

    public FileData data();

  }

  /**
   * Wraps an already built node so it can sit among builders; toNode returns that same node
   * without rebuilding it.
   */
  static class AnemicNodeBuilder implements NodeBuilder {
    private final ImmutableMerkleTree.Node delegate;

    AnemicNodeBuilder(ImmutableMerkleTree.Node delegate) {
      this.delegate = delegate;
    }

    @Override
    public String name() {
      return delegate.name();
    }

    @Override
    public ImmutableMerkleTree.Node toNode() {
      return delegate;
    }

    @Override
    public FileData data() {
      return delegate.getData();
    }

  }


  static class MutableNodeBuilder implements NodeBuilder {
    private final String name;
    /**
     * Keys are the last path segment, with a trailing slash for directories; LinkedHashMap keeps
     * insertion order for toNode.
     */
    private final Map<String, NodeBuilder> children;
    private FileData data;

    MutableNodeBuilder(String name, FileData data) {
      children = new LinkedHashMap<String, NodeBuilder>();
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Invalid name");
      this.name = name;
      this.data = data;
    }

    public FileData data() {
      return data;
    }

    public String name() {
      return name;
    }

    /**
     * The child's own name serves as its full path from this node, so it is both the route taken
     * and the stored node's name.
     */
    public NodeBuilder add(NodeBuilder child) {
      return add(child.name(), "", child);
    }

    // Walks the slash-separated path one segment at a time, creating intermediate directory nodes
    private NodeBuilder add(String path, String name, NodeBuilder child) {
      // Example: adding a/b.txt to the root splits into a and b.txt, creates or reuses the child
      // a/ (itself named a/), then recurses with b.txt and prefix a/, storing the file under key
      // b.txt.
      String[] pieces = path.split("/", 2);
      String part = pieces[0];
      // Adds a separator only when there is a prefix lacking one and the segment is non-empty, so
      // prefix a/ plus b.txt gives a/b.txt.
      if (!name.isEmpty() && !name.endsWith("/") && !pieces[0].isEmpty()) {
        name = name + "/";
      }
      name = name + part;
      // A trailing slash leaves pieces[1] empty, so a/ is handled as a leaf directory entry rather
      // than as a parent.
      if (pieces.length == 1 || pieces[1].isEmpty()) {
        if (child.data().isDirectory()) {
          part = part + "/";
        }
        NodeBuilder existing = children.get(part);
        // A duplicate leaf keeps the node already stored and takes the new entry's data, so the
        // children under it and its place among its siblings are retained.
        if (existing != null) {
          ((MutableNodeBuilder) existing).data = child.data();
          return existing;
        }

        children.put(part, child);
        return child;
      } else {
        name = name + "/";
        part = part + "/";
        // The casts here and above need every parent or duplicate met on the path to be a
        // MutableNodeBuilder; an AnemicNodeBuilder in that position would throw
        // ClassCastException.
        MutableNodeBuilder node = (MutableNodeBuilder) children.get(part);
        // When the accumulated prefix equals this node's own name, the path begins at this node,
        // so descent continues here: a root named lib/ given lib/a.jar stores a.jar directly under
        // itself.
        if (node == null && name().equals(name)) {
          node = this;
        }
        if (node == null) {
          children.put(part, node = new MutableNodeBuilder(name, FileData.directory()));
        }
        return node.add(pieces[1], name, child);
      }
    }

    @Override
    public String toString() {
      return "Node{" + "hash='" + toNode().hash() + '\'' + ", name=" + name + ", children="
          + children + '}';
    }

    /**
     * Rebuilds the whole subtree on every call, so toString, equals and hashCode each cost a full
     * traversal.
     */
    public ImmutableMerkleTree.Node toNode() {
      ImmutableMap.Builder<String, ImmutableMerkleTree.Node> nodes = ImmutableMap.builder();
      for (Map.Entry<String, NodeBuilder> entry : children.entrySet()) {
        nodes.put(entry.getKey(), entry.getValue().toNode());
      }
      return new ImmutableMerkleTree.Node(name, nodes.build(), data);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      MutableNodeBuilder node = (MutableNodeBuilder) o;

      if (!children.equals(node.children))
        return false;
      if (!toNode().hash().equals(node.toNode().hash()))
        return false;
      if (!name.equals(node.name))
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name.hashCode();
      result = 31 * result + toNode().hash().hashCode();
      result = 31 * result + children.hashCode();
      return result;
    }
  }


  /**
   * Returns the root, not the new node; the name is listed even when it repeats an earlier one.
   */
  public MutableNodeBuilder add(String name, FileData data) {
    root.add(new MutableNodeBuilder(name, data));
    directory.add(name);
    return root;
  }

  /**
   * Re-adds every collected node except the root key by its path and data, so only data carries
   * over and the nodes are rebuilt as builders.
   */
  public void add(ImmutableMerkleTree subtree) {
    Map<String, ImmutableMerkleTree.Node> subNodes = subtree.collect();
    for (Map.Entry<String, ImmutableMerkleTree.Node> e : subNodes.entrySet()) {
      if (!"/".equals(e.getKey()))
      {
        add(e.getKey(), e.getValue().getData());
      }
    }
  }

  public ImmutableMerkleTree build(TreeManifest metadata) {
    ImmutableMerkleTree tree = new ImmutableMerkleTree(root.toNode(), metadata);
    Map<String, ImmutableMerkleTree.Node> nodes = tree.collect();
    // The entries keep the order in which they were added; the cursor is the lexicographically
    // greatest name, or null when nothing was added.
    Map<String, HashInfo> directory = new LinkedHashMap<String, HashInfo>();
    // A name listed twice keeps its first position because LinkedHashMap.put does not reorder an
    // existing key.
    for (String name : this.directory) {
      ImmutableMerkleTree.Node node = nodes.get(name);
      directory.put(name, new HashInfo(node.getData(), node.hash()));
    }
    metadata.setDirectory(directory, directory.isEmpty() ? null : Collections.max(directory.keySet()));
    return tree;
  }
}
