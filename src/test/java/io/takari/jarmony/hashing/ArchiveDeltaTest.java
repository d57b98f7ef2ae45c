/*
 * Hashes two jars by their entries, builds an ArchiveDelta from the older jar to the newer one,
 * and checks what rebuild writes from the older jar. Most cases require the output to equal the
 * newer jar byte for byte. These cases cover reordered and added entries, a manifest listed before
 * its directory, old content reappearing under another path, and non-ASCII names. The Provisio
 * case only requires the same entries and contents in the same stored order.
 */
package io.takari.jarmony.hashing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveDeltaTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Content hashing inside archives keys each jar by its entries, and the direct executor keeps
   * every step on the test thread.
   */
  private final Jarmony jarmony =
      new Jarmony(new Jarmony.Configuration().hashNamesOnly(false).hashInsideArchives(true),
          MoreExecutors.newDirectExecutorService());

  /**
   * Diffs from against to, then rebuilds into out by reading from. The FileOutputStream is handed
   * to rebuild and is not closed in this method.
   */
  private Jarmony.Result rebuild(File from, File to, File out) throws Exception {
    return ArchiveDelta.diff(jarmony.hashFile(temp.getRoot(), from),
        jarmony.hashFile(temp.getRoot(), to)).rebuild(from, new FileOutputStream(out));
  }

  @Test
  public void rebuildsJarByteForByteInItsOwnOrder() throws Exception {
    File from = Jars.write(temp.newFile("a-1.0.jar"), "META-INF/", "", "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "a/", "", "a/A.class", "class A", "a/notes.txt", "old");
    // The newer jar puts a/B.class before a/A.class, so a byte-equal result requires the newer
    // jar's entry order, not the older one's.
    File to = Jars.write(temp.newFile("a-1.1.jar"), "META-INF/", "", "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "a/", "", "a/B.class", "class B", "a/A.class", "class A",
        "a/notes.txt", "new notes", "META-INF/maven/", "", "META-INF/maven/pom.txt", "pom");
    File out = temp.newFile("out.jar");

    Jarmony.Result result = rebuild(from, to, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
    // a/B.class, a/notes.txt, META-INF/maven/pom.txt and the directories above them
    assertEquals(7, result.diffCount);
  }

  @Test
  public void rebuildsJarThatListsItsManifestBeforeMetaInf() throws Exception {
    // MANIFEST.MF is stored before its own META-INF/ directory entry in both jars, and the rebuild
    // must keep that order.
    File from = Jars.write(temp.newFile("m-1.0.jar"), "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "META-INF/", "", "m/A.class", "class A");
    File to = Jars.write(temp.newFile("m-1.1.jar"), "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "META-INF/", "", "m/A.class", "class A2");
    File out = temp.newFile("out.jar");

    rebuild(from, to, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
  }

  @Test
  public void rebuildsJarWhoseOldContentMovedToAnotherPath() throws Exception {
    File from = Jars.write(temp.newFile("c-1.0.jar"), "c/jansi.json", "config");
    // The old body reappears under c/jna.json while c/jansi.json gets new content.
    File to = Jars.write(temp.newFile("c-1.1.jar"), "c/jansi.json", "new config", "c/jna.json",
        "config");
    File out = temp.newFile("out.jar");

    rebuild(from, to, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
  }

  @Test
  public void rebuildsJarWithNonAsciiEntryNames() throws Exception {
    // A non-ASCII letter in the name checks that the rebuild writes entry names in the same bytes
    // as the newer jar.
    File from = Jars.write(temp.newFile("u-1.0.jar"), "u/caf\u00e9.txt", "old");
    File to = Jars.write(temp.newFile("u-1.1.jar"), "u/caf\u00e9.txt", "new");
    File out = temp.newFile("out.jar");

    rebuild(from, to, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
  }

  @Test
  public void provisioJarGoesThroughTheTakariWriter() throws Exception {
    // The Archiver-Version line is what sets this manifest apart from the others in this class.
    String manifest = "Manifest-Version: 1.0\nArchiver-Version: Provisio Archiver\n";
    File from = Jars.write(temp.newFile("p-1.0.jar"), "META-INF/MANIFEST.MF", manifest,
        "p/A.class", "class A");
    File to = Jars.write(temp.newFile("p-1.1.jar"), "META-INF/MANIFEST.MF", manifest,
        "p/B.class", "class B", "p/A.class", "class A", "p/notes.txt", "notes");
    File out = temp.newFile("out.jar");

    rebuild(from, to, out);

    // Names and contents are compared in stored order, so order matters here but header bytes do
    // not.
    assertEquals(entries(to), entries(out));
    // The Maven writer would copy the jar exactly; the Takari writer writes its own headers.
    assertFalse(Arrays.equals(Files.toByteArray(to), Files.toByteArray(out)));
  }

  /**
   * Lists entries by their position in the file rather than by the central directory, and decodes
   * each body with the platform's default charset.
   */
  private static List<String> entries(File jar) throws Exception {
    List<String> entries = new ArrayList<>();
    try (ZipFile zip = new ZipFile(jar)) {
      for (ZipArchiveEntry entry : Collections.list(zip.getEntriesInPhysicalOrder())) {
        entries.add(entry.getName() + "=" + new String(ByteStreams.toByteArray(zip.getInputStream(entry))));
      }
    }
    return ImmutableList.copyOf(entries);
  }
}
