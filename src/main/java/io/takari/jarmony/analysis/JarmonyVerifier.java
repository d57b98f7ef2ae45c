/*
 * Scans a local Maven-style repository for archives, groups them by group and artifact, and for
 * each group with at least two entries picks two at random and checks that converge rebuilds the
 * higher version's archive byte for byte from the lower one. run drives the scan and calls compare
 * for each pair. compare orders the pair, calls converge, checks the output with isIdentical and
 * logs the outcome. The shared Jarmony instance uses a direct executor, so its work runs on the
 * calling thread.
 */
package io.takari.jarmony.analysis;

import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.MoreExecutors;

import humanize.Humanize;

import io.takari.jarmony.common.ByteChunk;
import io.takari.jarmony.common.Gav;
import io.takari.jarmony.common.Paths;
import io.takari.jarmony.common.Streams;
import io.takari.jarmony.common.Version;
import io.takari.jarmony.common.Versions;
import io.takari.jarmony.hashing.ArchiveDelta;
import io.takari.jarmony.hashing.Jarmony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fest.util.Files;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JarmonyVerifier {

  private static final Logger log = LoggerFactory.getLogger(JarmonyVerifier.class);

  /**
   * Chooses converge's path: true builds a binary patch and applies it, false rebuilds from the
   * delta between the two files' hashes.
   */
  private static final boolean useBinaryDiff = false;

  private final String root;

  private final Jarmony jarmony = new Jarmony(
      new Jarmony.Configuration().hashNamesOnly(false).hashInsideArchives(true),
      MoreExecutors.newDirectExecutorService());

  public JarmonyVerifier(String root) {
    this.root = root;
  }

  private void compare(Gav one, Gav two) {

    // Compare versions
    Version v1 = new Version(one.getVersion());
    Version v2 = new Version(two.getVersion());
    // Swaps so one holds the lower version, because converge rebuilds upper from lower. For
    // example, 2.0 against 1.5 compares above zero and is logged as 1.5 -> 2.0.
    if (v1.compareTo(v2) > 0) {
      Gav swap = one;
      one = two;
      two = swap;
    }

    log.info("Comparing {} : {} -> {}", one.getArtifactId(), one.getVersion(), two.getVersion());

    File lower = new File(root, Versions.toPath(one));
    File upper = new File(root, Versions.toPath(two));
    // Every comparison writes to this same scratch name in the working directory, and the finally
    // block deletes it afterwards.
    File outfile = new File("jarmony_tmp_out.jar");

    try {

      long time = System.nanoTime();
      Jarmony.Result result = converge(lower, upper, outfile);
      time = System.nanoTime() - time;

      if (!isIdentical(upper, outfile)) {

        log.error("  => unequal by {}", Humanize.metricPrefix(outfile.length() - upper.length()));

      } else {

        // The percentage is the share of written bytes that were not different. For example, 1000
        // written and 200 different gives 80%.
        log.info("EQUAL. Significant bytes written: {} / {} ({} deflated) in {}", Humanize.metricPrefix(result.bytesDifferent), Humanize.metricPrefix(result.bytesWritten), Humanize.decimalFormat("##.##%").format((result.bytesWritten - result.bytesDifferent * 1.0) / result.bytesWritten), Humanize.nanoTime(time));
      }

    } catch (FileNotFoundException e) {
      throw Throwables.propagate(e);
    } finally {
      Files.delete(outfile);
    }
  }

  /**
   * Writes outfile from lower so that it should match upper. compare judges success by comparing
   * bytes, not by the returned Result.
   */
  private Jarmony.Result converge(File lower, File upper, File outfile) throws FileNotFoundException {
    if (useBinaryDiff) {
      ByteChunk patch = jarmony.binaryDiff(lower, upper);
      try {
        jarmony.binaryPatch(lower, patch.stream, outfile);
      } finally {
        Streams.close(patch.stream);
      }
      return new Jarmony.Result(1, patch.available, outfile.length());
    }
    File repo = new File(root);
    // Both files are hashed relative to the repository root, and the delta between the two hashes
    // drives the rebuild.
    ArchiveDelta delta = ArchiveDelta.diff(jarmony.hashFile(repo, lower), jarmony.hashFile(repo, upper));
    FileOutputStream out = new FileOutputStream(outfile);
    try {
      return delta.rebuild(lower, out);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private static boolean isIdentical(File one, File two) {
    try {

      // The length check short-circuits, so files of different sizes are never read; files of
      // equal size are both loaded fully into memory.
      return one.length() == two.length() && Streams.equals(one, two);

    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private void run() {

    long start = System.currentTimeMillis();

    File rootDir = new File(root);

    // Compare only artifacts found within the root directory

    List<String> files = Paths.filesIn(rootDir.getAbsolutePath() + "/", rootDir);

    // Multimap of {Group.Artifact -> Gavs}

    Multimap<String, Gav> universe = HashMultimap.create();

    for (String file : files) {
      if (!Paths.isZip(file)) {
        continue;
      }
      Gav gav = Versions.toGav(file);
      // The key is groupId followed directly by artifactId, and HashMultimap keeps only one copy
      // of equal Gavs.
      universe.put(gav.getGroupId() + gav.getArtifactId(), gav);
    }

    for (Map.Entry<String, Collection<Gav>> artifact : universe.asMap().entrySet()) {
      // A group with one entry has nothing to compare, and pick needs at least two entries.
      if (artifact.getValue().size() < 2) {
        continue;
      }
      ImmutableList<Gav> from = ImmutableList.copyOf(artifact.getValue());
      Gav one = pick(from, null);
      Gav two = pick(from, one);
      compare(one, two);
    }

    log.info("Time taken: {}ms", System.currentTimeMillis() - start);
  }

  /**
   * Returns a random element not equal to avoid; with avoid null the first draw is kept. The
   * modulo keeps the index in range. After ten draws equal to avoid, it takes index 0, or index 1
   * when index 0 equals avoid, so from needs two or more elements.
   */
  private static <T> T pick(List<T> from, T avoid) {
    T pick;
    int tooMany = 10;
    while ((pick = from.get((int) (Math.random() * from.size()) % from.size())).equals(avoid) && tooMany > 0) {
      tooMany--;
    }
    if (pick.equals(avoid)) {
      pick = from.get(0).equals(avoid) ? from.get(1) : from.get(0);
    }
    return pick;
  }

  /**
   * Runs against .m2/repository under the user's home directory.
   */
  public static void main(String[] args) {
    new JarmonyVerifier(System.getProperty("user.home") + "/.m2/repository").run();
  }
}
