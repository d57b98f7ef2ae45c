/*
 * Entry point that hashes directory trees or single files into ImmutableMerkleTree values,
 * compares two TreeManifest directories into a TreeDelta, and rebuilds a directory from a delta by
 * fetching whole files or binary patches through an Obtainer. Tree hashing runs on the executor
 * given at construction and reads a private copy of the Configuration made when the instance is
 * built. Patching uses bsdiff and bspatch from jbdiff, staging patch bytes in temp files that are
 * removed afterwards. Checked IOExceptions from hashing and patching are rethrown unchecked;
 * synchronize and reconstruct declare theirs.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.MoreExecutors;

import ie.wombat.jbdiff.JBDiff;
import ie.wombat.jbdiff.JBPatch;

import io.takari.jarmony.common.ByteChunk;
import io.takari.jarmony.common.Gav;
import io.takari.jarmony.common.Paths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jarmony {
  private static final Logger log = LoggerFactory.getLogger(Jarmony.class);

  private final ExecutorService pool;

  private final Configuration config;

  /**
   * The direct executor service runs each submitted task on the calling thread, so hashing is
   * sequential by default.
   */
  public Jarmony() {
    this(MoreExecutors.newDirectExecutorService());
  }

  public Jarmony(ExecutorService pool) {
    this(new Configuration(), pool);
  }

  public Jarmony(Configuration config, ExecutorService pool) {
    this.pool = pool;
    // Copying here means later setter calls on the caller's Configuration do not change how this
    // instance hashes.
    this.config = config.copy();
  }

  public static class Result {
    public final int diffCount;
    public final long bytesDifferent;
    public final long bytesWritten;

    public Result(int diffCount, long bytesDifferent, long bytesWritten) {
      this.diffCount = diffCount;
      this.bytesDifferent = bytesDifferent;
      this.bytesWritten = bytesWritten;
    }
  }

  /**
   * Defaults hash by name only and leave archives unopened; each setter returns this so calls can
   * be chained.
   */
  public static class Configuration implements Serializable {
    /**
     * When true, hashFile uses FastFileHasher on the path relative to the repository root and
     * hashInsideArchives is not consulted.
     */
    boolean hashNamesOnly = true;
    /**
     * Read only when hashNamesOnly is false; then a ZIP file goes to JarHasher instead of
     * RawFileHasher.
     */
    boolean hashInsideArchives = false;

    public Configuration hashNamesOnly(boolean should) {
      hashNamesOnly = should;
      return this;
    }

    public Configuration hashInsideArchives(boolean should) {
      hashInsideArchives = should;
      return this;
    }

    // Deep copy through a serialization round trip
    private Configuration copy() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        new ObjectOutputStream(out).writeObject(this);
        return (Configuration) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))
            .readObject();
      } catch (Exception e) {
        // Wraps the checked serialization or class-lookup failure in a RuntimeException.
        throw Throwables.propagate(e);
      }
    }
  }

  public interface WriteListener {
    /**
     * No-op listener for callers that do not need write notifications.
     */
    WriteListener SINK = new WriteListener() {
      @Override
      public void written(String path, HashInfo info) {}
    };

    void written(String path, HashInfo info);
  }

  public static class FileRequest {
    public final String name;
    public final HashInfo hashInfo;

    public FileRequest(String name, HashInfo hashInfo) {
      this.name = name;
      this.hashInfo = hashInfo;
    }

  }

  public static class PatchRequest {
    public final String name;
    public final Gav previous;
    public final HashInfo hashInfo;

    public PatchRequest(String name, Gav previous, HashInfo hashInfo) {
      this.name = name;
      this.previous = previous;
      this.hashInfo = hashInfo;
    }
  }

  /**
   * Supplies content to the reconstructor, a whole file for a FileRequest or patch bytes for a
   * PatchRequest, delivered through the handler callback rather than returned.
   */
  public interface Obtainer {
    void obtain(FileRequest request, ResultHandler handler) throws IOException;

    void obtain(PatchRequest request, ResultHandler handler) throws IOException;

    interface ResultHandler {
      void handle(ByteChunk chunk) throws IOException;
    }
  }

  /**
   * Rebuilds the manifest's changes under root; this and synchronize differ only in the delete
   * flag handed to DirectoryTreeReconstructor.
   */
  public void reconstruct(File root, TreeDelta manifest, Obtainer obtainer, WriteListener listener)
      throws IOException {
    synchronize(false, root, manifest, obtainer, listener);
  }

  public void synchronize(File root, TreeDelta manifest, Obtainer obtainer, WriteListener listener)
      throws IOException {
    synchronize(true, root, manifest, obtainer, listener);
  }

  private void synchronize(boolean delete, File root, TreeDelta manifest, Obtainer obtainer,
      WriteListener listener) throws IOException {
    // The reconstructor receives patching as a callback, so every patch it applies goes through
    // binaryPatch and its temp-file handling.
    new DirectoryTreeReconstructor(root, delete, new DirectoryTreeReconstructor.Patcher() {
      @Override
      public void patch(File from, InputStream patchStream, File to) {
        binaryPatch(from, patchStream, to);
      }
    }, obtainer).reconstruct(manifest, listener);
  }

  /**
   * Paths in target that are missing from current, or present in both with different hash values,
   * go to the changed map with target's HashInfo; current paths absent from target become
   * deletions. For example, target {a:h1, b:h2} and current {a:h1, c:h3} yield changed {b:h2} and
   * deletions {c}. Only hash is compared, so differing FileData with an equal hash is not
   * reported, and both results follow the iteration order of the source maps.
   */
  public TreeDelta diff(TreeManifest target, TreeManifest current) {
    Map<String, HashInfo> changed = new LinkedHashMap<String, HashInfo>();
    for (Map.Entry<String, HashInfo> targetEntry : target.directory.entrySet()) {
      HashInfo existing = current.directory.get(targetEntry.getKey());
      if (existing == null) {
        changed.put(targetEntry.getKey(), targetEntry.getValue());
        continue;
      }
      if (!existing.hash.equals(targetEntry.getValue().hash)) {
        changed.put(targetEntry.getKey(), targetEntry.getValue());
      }
    }

    Set<String> deletions = new LinkedHashSet<String>();
    for (String currentKey : current.directory.keySet()) {
      if (!target.directory.containsKey(currentKey))
        deletions.add(currentKey);
    }

    return new TreeDelta(changed, deletions);
  }

  public void binaryDiff(File from, File to, File diff) {
    try {
      JBDiff.bsdiff(from, to, diff);
    } catch (IOException e) {
      // propagate always throws, so a bsdiff IOException reaches the caller unchecked.
      Throwables.propagate(e);
    }
  }

  /**
   * The bsdiff output is written to a temp file and wrapped by ByteChunk.patch; the file is
   * deleted once that call returns, unless deletion fails and is deferred to JVM exit.
   */
  public ByteChunk binaryDiff(File from, File to) {
    try {
      File diff = File.createTempFile("jarmony_bdiff_" + from.getName().hashCode(), ".tmp");
      try {
        binaryDiff(from, to, diff);
        return ByteChunk.patch(diff);
      } finally {
        if (!diff.delete()) {
          diff.deleteOnExit();
          log.warn("Unable to delete temporary diff file");
        }
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Spools the stream to a temp file because bspatch takes a File, applies it, and returns the
   * patch size in bytes; patch.length() is evaluated before the finally block deletes the file.
   */
  public long binaryPatch(File from, InputStream patchStream, File output) {
    try {
      File patch = File.createTempFile("jarmony_diff_" + Math.abs(from.getName().hashCode()), ".tmp");
      try {
        try (FileOutputStream out = new FileOutputStream(patch)) {
          ByteStreams.copy(patchStream, out);
        }
        binaryPatch(from, patch, output);
        return patch.length();
      } finally {
        if (!patch.delete()) {
          patch.deleteOnExit();
          log.warn("Unable to delete temporary diff file");
        }
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * bspatch takes the output file before the patch file, unlike the from, to, diff order passed to
   * bsdiff.
   */
  public void binaryPatch(File from, File patchFile, File output) {
    try {
      JBPatch.bspatch(from, output, patchFile);
    } catch (IOException e) {
      // Rethrown unchecked, as in binaryDiff.
      Throwables.propagate(e);
    }
  }

  /**
   * in must lie under repo: the name passed to FastFileHasher is in's absolute path with repo's
   * path and one separator stripped, so repo /r and in /r/lib/a.jar give lib/a.jar.
   */
  public ImmutableMerkleTree hashFile(File repo, File in) {
    try {
      if (config.hashNamesOnly) {
        return FastFileHasher.hash(in,
            in.getAbsolutePath().substring(repo.getAbsolutePath().length() + 1));
      } else {
        if (config.hashInsideArchives && Paths.isZip(in)) {
          return new JarHasher(in).hash();
        } else {
          return new RawFileHasher(in).hash();
        }
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Overloads without a batch size or cursor pass Integer.MAX_VALUE and null; those without an
   * executor use the one from construction.
   */
  public ImmutableMerkleTree hash(File in) {
    return hash(in, Collections.<String>emptyList(), pool, Integer.MAX_VALUE, null);
  }

  public ImmutableMerkleTree hash(File in, List<String> exclusions) {
    return hash(in, exclusions, pool, Integer.MAX_VALUE, null);
  }

  public ImmutableMerkleTree hash(File in, int batchSize, String cursor) {
    return hash(in, Collections.<String>emptyList(), pool, batchSize, cursor);
  }

  public ImmutableMerkleTree hash(File in, List<String> exclusions, int batchSize, String cursor) {
    return hash(in, exclusions, pool, batchSize, cursor);
  }

  public ImmutableMerkleTree hash(File in, ExecutorService pool, int batchSize, String cursor) {
    return hash(in, Collections.<String>emptyList(), pool, batchSize, cursor);
  }

  /**
   * The pool argument replaces the instance's executor for this call only. A non-directory fails
   * with IllegalArgumentException before any hashing starts.
   */
  public ImmutableMerkleTree hash(File in, List<String> exclusions, ExecutorService pool,
      int batchSize, String cursor) {
    try {
      Preconditions.checkArgument(in.isDirectory(), "%s is not a directory, refusing to hash",
          in.getAbsolutePath());
      return new DirectoryTreeHasher(pool, config, in, exclusions).hash(batchSize, cursor);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
