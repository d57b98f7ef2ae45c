/*
 * Builds a Merkle tree over a directory in batches, capped by a count of entries and started from
 * a cursor. Top-level files are hashed on the calling thread. Each subdirectory is hashed by a
 * task on the shared pool into its own subtree, and the subtrees are merged after the top-level
 * walk. The count, limit and cursor fields are set by each hash call and read by pool tasks, so
 * one instance should run one hash call at a time. When the batch ends before it fills, the
 * result's manifest has its cursor cleared.
 */
package io.takari.jarmony.hashing;

import static com.google.common.base.Preconditions.checkArgument;
import static io.takari.jarmony.common.Paths.filesIn;
import static io.takari.jarmony.hashing.TreeManifest.TreeType.DIRECTORY;

import io.takari.jarmony.common.Hashes;
import io.takari.jarmony.common.Paths.PathVisitor;
import io.takari.jarmony.common.SafeFutures;
import io.takari.jarmony.hashing.Jarmony.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class DirectoryTreeHasher {

  private final Configuration config;
  private final ExecutorService pool;
  private final File root;
  private final List<String> exclusions;
  /**
   * Counts the entries added across all threads; the visitors compare it with limit to stop the
   * walk.
   */
  private final AtomicInteger count = new AtomicInteger();

  /**
   * These are volatile so that pool tasks see the values set by the current hash call.
   */
  private volatile String cursor;
  private volatile int limit;

  DirectoryTreeHasher(ExecutorService pool, Configuration config, File root,
      List<String> exclusions) {
    checkArgument(root.isDirectory(), "Root must be a directory");
    this.config = config;
    this.pool = pool;
    this.root = root;
    this.exclusions = exclusions;
  }

  public ImmutableMerkleTree hash(int batchSize, String cursor) throws IOException {
    checkArgument(batchSize > 0, "Batch size must be greater than zero");
    this.limit = batchSize;
    this.cursor = cursor;
    // Resets the count so that each batch starts from zero.
    this.count.set(0);
    MerkleTreeBuilder tree = new MerkleTreeBuilder();
    hashDirectory(root, tree);

    ImmutableMerkleTree immutableTree = tree.build(new TreeManifest("", DIRECTORY));

    // A count below batchSize means the walk ran out of entries before reaching the cap. For
    // example, batchSize 10 with only 4 entries gives count 4, so the cursor is cleared.
    if (count.get() < batchSize) {
      immutableTree.metadata().clearCursor();
    }

    return immutableTree;
  }

  private void hashDirectory(final File dir, final MerkleTreeBuilder tree) throws IOException {

    List<Future<ImmutableMerkleTree>> futures = new ArrayList<Future<ImmutableMerkleTree>>();
    filesIn(dir, Integer.MAX_VALUE, new PathVisitor() {
      @Override
      public boolean visit(String path) {
        // The test is strict and the tasks run concurrently, so a batch can end with more than
        // limit entries before every visitor sees the cap.
        if (count.get() > limit) {
          return false;
        }

        File innerFile = new File(dir, path);

        // Skips dot-prefixed entries, checking both the relative path and the file's own name.
        if (path.startsWith(".") || innerFile.getName().startsWith(".")) {
          return true;
        }

        if (!innerFile.isDirectory()) {
          hash(tree, dir, path);
        } else {
          int depth = occurrences(path, "/");
          if (depth <= Integer.MAX_VALUE) {
            // The subdirectory itself is counted and added as a directory entry before its
            // contents are hashed.
            count.incrementAndGet();
            tree.add(path, FileData.directory());
          }
          // Each task fills its own builder, so only this thread adds to the shared tree.
          futures.add(pool.submit(new Callable<ImmutableMerkleTree>() {

            @Override
            public ImmutableMerkleTree call() throws Exception {
              final MerkleTreeBuilder subtree = new MerkleTreeBuilder();

              // Paths come back relative to dir, and hash resolves them against dir again.
              filesIn(dir.getAbsolutePath() + '/', innerFile, new PathVisitor() {
                @Override
                public boolean visit(String path) {
                  if (count.get() > limit) {
                    return false;
                  }
                  DirectoryTreeHasher.this.hash(subtree, dir, path);
                  return true;
                }
              }, cursor);

              return subtree.build(new TreeManifest("", DIRECTORY));
            }
          }));
        }
        return true;
      }
    }, cursor);

    // Waits for each subtree in submission order and merges it, so the tree is complete before
    // hash builds it.
    for (Future<ImmutableMerkleTree> future : futures) {
      ImmutableMerkleTree subtree = SafeFutures.get(future);
      tree.add(subtree);
    }
  }

  /**
   * Adds one entry unless the name contains any exclusion substring or starts with a dot. Only
   * entries that are added are counted. Directories become directory markers. A sibling name.sha1
   * file supplies the hash. With hashNamesOnly, the hash covers the name plus the length: a
   * 1024-byte a.jar hashes the string a.jar1024. Otherwise the content is hashed.
   */
  private void hash(MerkleTreeBuilder tree, File dir, String name) {
    File file = new File(dir, name);

    for (String exclusion : exclusions) {
      if (file.getName().contains(exclusion)) {
        return;
      }
    }

    if (file.getName().startsWith(".")) {
      return;
    }

    count.incrementAndGet();

    if (file.isDirectory()) {
      tree.add(name, FileData.directory());
      return;
    }

    // a sidecar .sha1 file next to the file supplies a precomputed hash
    File sha1 = new File(dir, name + ".sha1");
    if (sha1.exists()) {
      tree.add(name, FileData.from(file, sha1));
      return;
    }

    if (config.hashNamesOnly) {
      tree.add(name, FileData.from(file, Hashes.of(name + file.length())));
    } else {
      tree.add(name, FileData.from(file));
    }
  }

  /**
   * Counts non-overlapping matches: a/b/c with / gives 2, and aaaa with aa gives 2. The
   * subsequence must be non-empty, because the search index advances by its length.
   */
  public static int occurrences(String toSearch, String subsequence) {
    int count = 0, fromIndex = 0;
    while ((fromIndex = toSearch.indexOf(subsequence, fromIndex)) > -1) {
      count++;
      fromIndex += subsequence.length();
    }
    return count;
  }
}
