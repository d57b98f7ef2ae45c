/*
 * Exercises the Jarmony facade end to end on files in a temporary folder. It hashes a tree whole
 * and in resumable batches, and hashes one file by name, by content or by archive entry. It also
 * diffs two manifests, synchronizes a target from a source through SourceObtainer, checks that a
 * path leaving the target root is refused, and tests the zerocopy and binary diff helpers. Each
 * test builds its own files with the file helper, which makes parent directories and writes UTF-8
 * text, so the tests share only the default Jarmony.
 */
package io.takari.jarmony.hashing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;

import io.takari.jarmony.common.Hashes;
import io.takari.jarmony.common.Streams;
import io.takari.jarmony.example.JarmonyExample.SourceObtainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarmonyTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Default configuration, which in the hashFile test keys a jar by its path only.
   */
  private final Jarmony jarmony = new Jarmony();

  private File file(String name, String content) throws Exception {
    File file = new File(temp.getRoot(), name);
    Files.createParentDirs(file);
    Files.asCharSink(file, Charsets.UTF_8).write(content);
    return file;
  }

  private static String read(File file) throws IOException {
    return Files.asCharSource(file, Charsets.UTF_8).read();
  }

  @Test
  public void hashLeavesOutHiddenAndExcludedFilesAndResumesBatchesAfterTheCursor()
      throws Exception {
    // Covers a nested directory, a .tmp file to exclude, a hidden file, a hidden directory, and a
    // jar with a .sha1 file beside it.
    for (String name : new String[] {"a/b/x.txt", "a/y.txt", "a/skip.tmp", "c/z.jar", ".hidden",
        ".git/config", "top.txt"}) {
      file("tree/" + name, name);
    }
    file("tree/c/z.jar.sha1", "cafe");
    File tree = new File(temp.getRoot(), "tree");
    List<String> exclusions = ImmutableList.of(".tmp");

    Map<String, HashInfo> all = jarmony.hash(tree, exclusions).metadata().directory;

    // Directories appear as keys with a trailing slash, and the .tmp, .hidden and .git entries are
    // absent.
    assertEquals(ImmutableSet.of("a/", "a/b/", "a/b/x.txt", "a/y.txt", "c/", "c/z.jar",
        "c/z.jar.sha1", "top.txt"), all.keySet());
    // The jar's hash is the text of its .sha1 file, and the .sha1 file is still listed under its
    // own key.
    assertEquals("cafe", all.get("c/z.jar").hash);

    Set<String> batched = new HashSet<>();
    String cursor = null;
    int batches = 0;
    do {
      // Each batch of size 2 resumes after the previous cursor. A null cursor starts from the
      // beginning, and a null cursor coming back means the walk is done.
      TreeManifest batch = jarmony.hash(tree, exclusions, 2, cursor).metadata();
      // The test allows up to 3 keys for a batch size of 2.
      assertTrue(batch.directory.size() <= 3);
      batched.addAll(batch.directory.keySet());
      cursor = batch.cursor;
      // Caps the loop so that a cursor that never becomes null fails the test instead of hanging
      // it.
      assertTrue(++batches < 10);
    } while (cursor != null);
    // Together the batches must give exactly the eight keys of the full hash, whatever the overlap
    // between batches.
    assertEquals(all.keySet(), batched);
  }

  @Test
  public void hashFileByNameByContentOrByArchiveEntry() throws Exception {
    File repo = new File(temp.getRoot(), "repo");
    File jar = new File(repo, "g/a/1.0/a-1.0.jar");
    Files.createParentDirs(jar);
    Jars.write(jar, "a/A.class", "class A", "a/B.class", "class B");
    File text = file("repo/notes.txt", "notes");
    Jarmony.Configuration raw = new Jarmony.Configuration().hashNamesOnly(false);

    // With the default configuration, the jar is a single key: its path relative to repo.
    assertEquals(ImmutableSet.of("g/a/1.0/a-1.0.jar"),
        jarmony.hashFile(repo, jar).metadata().directory.keySet());
    // With hashNamesOnly(false), the hash is that of the content, equal to Hashes.of on the same
    // bytes.
    assertEquals(Hashes.of("notes".getBytes(Charsets.UTF_8)),
        new Jarmony(raw, MoreExecutors.newDirectExecutorService()).hashFile(repo, text)
            .metadata().directory.get("notes.txt").hash);
    // Hashing inside archives replaces the jar's own key with its entry names.
    assertEquals(ImmutableSet.of("a/A.class", "a/B.class"),
        new Jarmony(raw.hashInsideArchives(true), MoreExecutors.newDirectExecutorService())
            .hashFile(repo, jar).metadata().directory.keySet());
  }

  @Test
  public void diffListsChangedAndNewPathsAndDeletions() {
    // target is the wanted tree and current the existing one. "same" is equal in both, "changed"
    // differs, "new" is only wanted, and "gone" only exists.
    TreeManifest target = TreeManifest.ofDirectory(ImmutableMap.of("same", new HashInfo(null, "1"),
        "changed", new HashInfo(null, "2"), "new", new HashInfo(null, "3")), null);
    TreeManifest current = TreeManifest.ofDirectory(ImmutableMap.of("same",
        new HashInfo(null, "1"), "changed", new HashInfo(null, "0"), "gone",
        new HashInfo(null, "4")), null);

    TreeDelta delta = jarmony.diff(target, current);

    // Unchanged paths are left out of the delta, and "gone" appears only as a deletion.
    assertEquals(ImmutableSet.of("changed", "new"), delta.getDelta().keySet());
    assertEquals(ImmutableSet.of("gone"), delta.getDeletions());
  }

  @Test
  public void synchronizeObtainsWholeFilesAndPatchesAgainstThePreviousVersionAndDeletes()
      throws Exception {
    // The target already has a 1.0 jar identical to the source's. It lacks 1.1 and notes.txt, and
    // has gone.txt to delete.
    file("source/g/a/1.0/a-1.0.jar", "version 1.0 of a");
    File wanted = file("source/g/a/1.1/a-1.1.jar", "version 1.1 of a, patched");
    file("source/notes.txt", "notes");
    file("target/g/a/1.0/a-1.0.jar", "version 1.0 of a");
    File gone = file("target/gone.txt", "gone");
    File source = new File(temp.getRoot(), "source");
    File target = new File(temp.getRoot(), "target");
    List<String> patched = new ArrayList<>();
    // Subclasses SourceObtainer to record each patch request before handing it on.
    Jarmony.Obtainer obtainer = new SourceObtainer(jarmony, source) {
      @Override
      public void obtain(Jarmony.PatchRequest request, ResultHandler handler) throws IOException {
        patched.add(request.name + " from " + request.previous.getVersion());
        super.obtain(request, handler);
      }
    };
    List<String> written = new ArrayList<>();

    jarmony.synchronize(target,
        jarmony.diff(jarmony.hash(source).metadata(), jarmony.hash(target).metadata()), obtainer,
        (path, info) -> written.add(path));

    // Only the 1.1 jar is requested as a patch, against the 1.0 in the target; notes.txt is never
    // patched.
    assertEquals(ImmutableList.of("g/a/1.1/a-1.1.jar from 1.0"), patched);
    assertEquals(read(wanted), read(new File(target, "g/a/1.1/a-1.1.jar")));
    assertEquals("notes", read(new File(target, "notes.txt")));
    // containsAll lets the listener report more paths than these two.
    assertTrue(written.containsAll(ImmutableList.of("g/a/1.1/a-1.1.jar", "notes.txt")));
    assertFalse(new File(target, "gone.txt").exists());
  }

  @Test
  public void reconstructKeepsDeletionsAndRefusesPathsOutsideTheRoot() throws Exception {
    File target = temp.newFolder("target");
    File kept = file("target/kept.txt", "kept");
    Jarmony.Obtainer obtainer = new SourceObtainer(jarmony, temp.newFolder("source"));

    // The delta lists kept.txt only as a deletion, yet reconstruct leaves the file in place,
    // unlike synchronize in the previous test.
    jarmony.reconstruct(target, new TreeDelta(ImmutableMap.of(), ImmutableSet.of("kept.txt")),
        obtainer, Jarmony.WriteListener.SINK);

    assertTrue(kept.exists());
    // A key starting with .. would resolve outside target, and synchronize must throw IOException
    // for it.
    TreeDelta outside = new TreeDelta(ImmutableMap.of("../outside.txt", new HashInfo(null, "1")),
        ImmutableSet.of());
    assertThrows(IOException.class,
        () -> jarmony.synchronize(target, outside, obtainer, Jarmony.WriteListener.SINK));
  }

  @Test
  public void zerocopyReplacesTheWholeOfALongerFile() throws Exception {
    File file = file("copy.txt", "longer old content");

    // Writing 3 bytes over the 18-byte file must truncate it, leaving just "new".
    Streams.zerocopy(new ByteArrayInputStream("new".getBytes(Charsets.UTF_8)), file, 3);

    assertEquals("new", read(file));
  }

  @Test
  public void binaryPatchTurnsOneFileIntoTheOtherAndRefusesACorruptPatch() throws Exception {
    File from = file("from.bin", "the quick brown fox jumps over the lazy dog");
    File to = file("to.bin", "the quick red fox jumped over the lazy dogs");
    File out = new File(temp.getRoot(), "out.bin");

    // The patch stream from binaryDiff is applied to from and written to out, which must then
    // equal to.
    jarmony.binaryPatch(from, jarmony.binaryDiff(from, to).stream, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
    // Input that isn't a patch makes binaryPatch throw a RuntimeException.
    assertThrows(RuntimeException.class, () -> jarmony.binaryPatch(from,
        new ByteArrayInputStream("not a patch".getBytes(Charsets.UTF_8)), out));
  }
}
