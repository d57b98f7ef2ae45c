/*
 * Rebuilds a jar from a list of timestamped hashes and a hash-to-node index, using the entry order
 * and per-entry metadata recorded in a TreeManifest. build maps each hash to its node and stamps
 * the hash's timestamp onto that node's FileData. It then walks the manifest directory, choosing
 * or copying a node for each name, and hands the list to a writer picked by the tree type. Both
 * writers skip repeated directory names and negative-time nodes, copy stored entry fields onto
 * each zip entry and stream the FileData. Each returns the sum of the recorded compressed sizes.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Preconditions;

import io.takari.jarmony.hashing.ImmutableMerkleTree.Node;
import io.takari.jarmony.hashing.java.util.zip.ZipEntry;
import io.takari.jarmony.hashing.java.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.GeneralPurposeBit;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JarReconstituter extends HashReconstituter {

  private static final Logger log = LoggerFactory.getLogger(JarReconstituter.class);

  public JarReconstituter(Collection<Hash> hashes, Map<String, Node> nodesByHash) {
    super(hashes, nodesByHash);
  }

  public long build(OutputStream to, TreeManifest metadata) throws IOException {
    // go get the nodes
    Map<String, Node> nodesByName = new HashMap<String, Node>(hashes.size());

    for (Hash hash : hashes) {
      // A hash missing from the index makes the next line throw NullPointerException.
      Node node = nodesByHash.get(hash.hash);

      // Sets the time on the shared node's FileData itself, not on a copy.
      node.getData().setTime(hash.timestamp);

      // If two hashes resolve to nodes with the same name, the later hash wins.
      nodesByName.put(node.name(), node);
    }

    // order them by manifest
    List<Node> nodeList = new ArrayList<Node>(nodesByName.size());

    // The iteration order of the manifest directory becomes the entry order of the written jar.
    for (Map.Entry<String, HashInfo> nameAndHash : metadata.directory.entrySet()) {
      Node node = nodesByName.get(nameAndHash.getKey());
      HashInfo hashInfo = nameAndHash.getValue();

      // A name that is not among the hashes, or whose node holds other content, is rebuilt from
      // the node holding the manifest's hash under the manifest's name. If that hash is also
      // unknown, the call throws NullPointerException before the checkNotNull.
      if (node != null && !node.hash().equals(hashInfo.hash)) node = null;
      // Every entry becomes a new Node from copy(), with the manifest's metadata applied to its
      // data.
      node =
          node == null ? nodesByHash.get(hashInfo.hash).copy(nameAndHash.getKey(),
              hashInfo.metadata) : node.copy(node.name(), hashInfo.metadata);

      nodeList.add(Preconditions.checkNotNull(node, "Missing entry: %s", nameAndHash.getKey()));
    }

    return newJarWriter(metadata, nodeList).writeTo(to);
  }

  private static JarWriter newJarWriter(TreeManifest metadata, List<Node> nodes) {
    JarWriter writer;

    switch (metadata.treeType) {
      case PROVISIO_ZIP:
        writer = new TakariJarWriter(nodes, metadata);
        break;
      // NONE and any other type log a trace and fall through to the Maven writer.
      default:
        log.trace("Unknown archive type, assuming plexus archiver...");
      case PLEXUS_ZIP:
        writer = new MavenJarWriter(nodes, metadata);
        break;
    }

    return writer;
  }

  private interface JarWriter {

    long writeTo(OutputStream to) throws IOException;
  }

  private static class MavenJarWriter implements JarWriter {

    private final List<Node> nodes;
    private final TreeManifest metadata;

    public MavenJarWriter(List<Node> nodes, TreeManifest metadata) {
      this.nodes = nodes;
      this.metadata = metadata;
    }

    @Override
    public long writeTo(OutputStream to) throws IOException {
      log.trace("Using Maven style archive writer...");

      // A directory name is marked seen before the shouldEmit check, so a later duplicate is
      // skipped even when the first was never written.
      Set<String> directoriesSoFar = new HashSet<String>();
      long bytesWritten = 0;

      // This ZipOutputStream comes from the io.takari.jarmony.hashing.java.util.zip package, whose
      // entries accept platform, version and flag fields that java.util.zip does not.
      ZipOutputStream out = new ZipOutputStream(to, Charset.forName(metadata.encoding));
      for (Node node : nodes) {
        if (node.isDirectory()) {
          if (directoriesSoFar.contains(node.name())) continue;
          else directoriesSoFar.add(node.name());
        }

        if (!node.shouldEmit()) {
          continue;
        }

        ZipEntry file = new ZipEntry(node.name());

        file.setTime(node.getData().getTime());
        file.setMethod(node.getData().getCompressionMethod());
        file.setCompressedSize(node.getData().getCompressedSize());
        file.setCrc(node.getData().getCrc());
        // The size field comes from the stored byte count.
        file.setSize(node.getData().getBytes().size());
        file.setExtra(node.getData().getExtra());
        file.setExternalAttributes(node.getData().getExternalAttributes());
        file.setPlatform(node.getData().getPlatform());
        file.setVersionRequired(node.getData().getVersionRequired());
        file.setVersionMadeBy(node.getData().getVersionMadeBy());
        file.setFlag(node.getData().getGeneralPurposeBit());

        out.putNextEntry(file);

        node.getData().writeTo(out);

        out.closeEntry();

        // Adds the recorded compressed size rather than counting the bytes the stream produced.
        bytesWritten += node.getData().getCompressedSize();
      }
      out.close();

      return bytesWritten;
    }
  }

  private static class TakariJarWriter implements JarWriter {

    private final List<Node> nodes;
    private final TreeManifest metadata;

    public TakariJarWriter(List<Node> nodes, TreeManifest metadata) {
      this.nodes = nodes;
      this.metadata = metadata;
    }

    @Override
    public long writeTo(OutputStream to) throws IOException {
      log.trace("Using Takari style archive writer...");

      Set<String> directoriesSoFar = new HashSet<String>();
      long bytesWritten = 0;

      ZipArchiveOutputStream out = new ZipArchiveOutputStream(to);
      out.setEncoding(metadata.encoding);
      // With Zip64 disabled, an archive that would need Zip64 records makes the stream throw
      // instead.
      out.setUseZip64(Zip64Mode.Never);

      for (Node node : nodes) {
        if (node.isDirectory()) {
          if (directoriesSoFar.contains(node.name())) continue;
          else directoriesSoFar.add(node.name());
        }

        if (!node.shouldEmit()) {
          continue;
        }

        // setPlatform is protected on ZipArchiveEntry, so an anonymous subclass calls it from an
        // instance initializer.
        ZipArchiveEntry file = new ZipArchiveEntry(node.name()) {
          {
            setPlatform(node.getData().getPlatform());
          }
        };

        file.setTime(node.getData().getTime());
        file.setMethod(node.getData().getCompressionMethod());
        file.setCompressedSize(node.getData().getCompressedSize());
        file.setCrc(node.getData().getCrc());
        file.setSize(node.getData().getBytes().size());

        // A fresh flag set with only the data-descriptor bit replaces the source entry's flags, so
        // the CRC and sizes are written after each entry's data.
        GeneralPurposeBit b = new GeneralPurposeBit();
        b.useDataDescriptor(true);

        file.setExtra(node.getData().getExtra());
        file.setGeneralPurposeBit(b);
        file.setExternalAttributes(node.getData().getExternalAttributes());

        out.putArchiveEntry(file);

        node.getData().writeTo(out);

        out.closeArchiveEntry();

        bytesWritten += node.getData().getCompressedSize();
      }
      out.close();

      return bytesWritten;
    }
  }
}
