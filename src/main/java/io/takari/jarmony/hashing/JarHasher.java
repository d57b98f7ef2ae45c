/*
 * Reads a jar once and turns it into an ImmutableMerkleTree. Entries are read in their physical
 * order, and each becomes FileData added to a MerkleTreeBuilder under its entry name. The
 * manifest's Archiver-Version text picks the TreeType, which the TreeManifest stores with the
 * zip's encoding. The constructor opens the zip and hash() closes it, so each instance serves one
 * hash() call. A main method reports how much of a second jar differs from a first.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import io.takari.jarmony.hashing.ImmutableMerkleTree.Node;
import io.takari.jarmony.hashing.TreeManifest.TreeType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

class JarHasher {

  private final ZipFile zip;

  public JarHasher(File in) throws IOException {
    zip = new ZipFile(in);
  }

  public ImmutableMerkleTree hash() throws IOException {
    try {
      return hashJar();
    } finally {
      zip.close();
    }
  }

  private ImmutableMerkleTree hashJar() throws IOException {
    MerkleTreeBuilder tree = new MerkleTreeBuilder();

    // Physical order, so the builder receives entries in the sequence they sit in the file.
    Enumeration<ZipArchiveEntry> entries = zip.getEntriesInPhysicalOrder();

    // Stays NONE when the jar has no manifest entry.
    TreeType type = TreeType.NONE;

    while (entries.hasMoreElements()) {
      ZipArchiveEntry entry = entries.nextElement();

      // read
      try (InputStream in = zip.getInputStream(entry)) {
        FileData data = FileData.from(entry).build(in);

        // identify the archiver that produced the jar from its manifest
        if (entry.getName().equals("META-INF/MANIFEST.MF")) {
          type = determineArchiveType(data);
        }

        tree.add(entry.getName(), data);
      }

    }

    TreeManifest metadata = new TreeManifest(zip.getEncoding(), type);

    return tree.build(metadata);
  }

  private static TreeType determineArchiveType(FileData data) {
    String content;
    try {
      // The whole manifest is decoded as UTF-8, and an IOException is rethrown unchecked.
      content = data.getBytes().asCharSource(Charsets.UTF_8).read();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }

    // Provisio is tested first, so a manifest naming both archivers yields PROVISIO_ZIP.
    if (content.contains("Archiver-Version: Provisio Archiver")) {
      return TreeType.PROVISIO_ZIP;
    } else if (content.contains("Archiver-Version: Plexus Archiver")) {
      return TreeType.PLEXUS_ZIP;
    }

    return TreeType.NONE;
  }

  public static void main(String[] args) throws IOException {
    String one = "sitebricks-0.8.10-SNAPSHOT.jar";
    String two = "sitebricks-0.8.11-SNAPSHOT.jar";

    ImmutableMerkleTree jarOne = new JarHasher(new File(one)).hash();
    ImmutableMerkleTree jarTwo = new JarHasher(new File(two)).hash();

    // Nodes of the second jar whose hashes the first jar lacks.
    Collection<Node> diffs = jarOne.diff(jarTwo);

    int size = 0;

    for (Node diff : diffs) {
      size += diff.getData().getBytes().size();
    }

    System.out.println(diffs);
    System.out.println();
    System.out.println("Diff Stats:");
    System.out.println("      size: " + size + " bytes");

    long oneSize = new File(one).length();
    long twoSize = new File(two).length();

    System.out.println("      jar1: " + oneSize + " bytes");
    System.out.println("      jar2: " + twoSize + " bytes");
    // Share of the second jar not covered by the diff; for example, twoSize 1000 and size 250
    // prints 75.0%.
    System.out.printf("   deflate: %.1f%%", ((twoSize - size) * 1.0 / twoSize) * 100.0);
  }
}
