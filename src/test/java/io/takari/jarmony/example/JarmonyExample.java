/*
 * Runs three demos of the library in turn. The first mirrors a source tree into a target by
 * hashing both, diffing the manifests and letting synchronize fetch what differs. The second
 * rebuilds a newer jar from an older one and an ArchiveDelta, then compares the result with the
 * real newer jar. The third uploads one object through a Master connected to neighbors, once with
 * every commit succeeding and once with one commit failing. Paths come from the arguments when
 * given; otherwise sample repositories are made in a fresh temp directory. SourceObtainer and
 * MemoryMaster are the callbacks these demos plug in.
 */
package io.takari.jarmony.example;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;

import io.takari.jarmony.common.ByteChunk;
import io.takari.jarmony.common.Streams;
import io.takari.jarmony.common.Versions;
import io.takari.jarmony.hashing.ArchiveDelta;
import io.takari.jarmony.hashing.HashInfo;
import io.takari.jarmony.hashing.Jarmony;
import io.takari.jarmony.hashing.Jars;
import io.takari.jarmony.hashing.TreeDelta;
import io.takari.jarmony.replication.Master;
import io.takari.jarmony.replication.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A program that uses the library: mirrors a directory laid out as a Maven repository, rebuilds a
 * jar from its older version and a delta, and replicates an object to a set of masters.
 *
 * <p>Arguments: SOURCE_DIR TARGET_DIR [OLDER_JAR NEWER_JAR]. Without them it makes small ones in a
 * temp directory.
 */
public class JarmonyExample {

  private static final String DEMO = "org/example/demo/";

  public static void main(String[] args) throws Exception {
    File temp = Files.createTempDir();
    // Source and target are taken from the arguments only when at least two are given; a single
    // argument is ignored. The jars need all four arguments, and otherwise default to the demo
    // paths under whichever source was chosen.
    File source = args.length >= 2 ? new File(args[0]) : sampleSource(new File(temp, "source"));
    File target = args.length >= 2 ? new File(args[1]) : sampleTarget(new File(temp, "target"));
    File older = args.length >= 4 ? new File(args[2]) : new File(source, DEMO + "1.0/demo-1.0.jar");
    File newer = args.length >= 4 ? new File(args[3]) : new File(source, DEMO + "1.1/demo-1.1.jar");

    mirror(source, target);
    archive(older, newer, new File(temp, "rebuilt.jar"));
    replicate();
  }

  static void mirror(File source, File target) throws IOException {
    System.out.println("== Mirror " + source + " -> " + target);
    Jarmony jarmony = new Jarmony();
    // The wanted tree goes first and the current one second, as in JarmonyTest. The delta
    // therefore lists what the target lacks or holds differently, and its deletions list what the
    // target has beyond the source.
    TreeDelta delta =
        jarmony.diff(jarmony.hash(source).metadata(), jarmony.hash(target).metadata());
    Jarmony.Obtainer obtainer = new SourceObtainer(jarmony, source);
    // The listener prints each path as synchronize writes it. Deletions are printed only
    // afterwards, from the delta.
    jarmony.synchronize(target, delta, obtainer, new Jarmony.WriteListener() {
      @Override
      public void written(String path, HashInfo info) {
        System.out.println("written " + path);
      }
    });
    System.out.println("deleted " + delta.getDeletions());
  }

  static void archive(File older, File newer, File out) throws IOException {
    System.out.println("== Archive " + older.getName() + " -> " + newer.getName());
    // Content hashing and hashing inside archives are switched on so that each jar is keyed by its
    // entries, not by its own path, as JarmonyTest shows. The direct executor runs the work on the
    // calling thread.
    Jarmony jarmony =
        new Jarmony(new Jarmony.Configuration().hashNamesOnly(false).hashInsideArchives(true),
            MoreExecutors.newDirectExecutorService());
    // Each jar is hashed with its own parent directory as the root.
    ArchiveDelta delta = ArchiveDelta.diff(jarmony.hashFile(older.getParentFile(), older),
        jarmony.hashFile(newer.getParentFile(), newer));
    Jarmony.Result result = delta.rebuild(older, new FileOutputStream(out));
    System.out.println("diffs: " + result.diffCount + ", bytes different: " + result.bytesDifferent
        + ", bytes written: " + result.bytesWritten);
    System.out.println("equals " + newer.getName() + ": " + Streams.equals(out, newer));
  }

  static void replicate() {
    System.out.println("== Replication");
    // Master a uploads to neighbors b and c. In the second run, z is built with failCommit, so its
    // commit returns false.
    upload(new MemoryMaster("a", false), new MemoryMaster("b", false),
        new MemoryMaster("c", false));
    System.out.println("-- the commit on z fails");
    upload(new MemoryMaster("x", false), new MemoryMaster("y", false),
        new MemoryMaster("z", true));
  }

  /**
   * Connects each neighbor to the master before uploading, then prints one line for each
   * transaction Info that upload returns. The duration is in nanoseconds, as MemoryMaster measures
   * it.
   */
  private static void upload(Master master, Master... neighbors) {
    for (Master neighbor : neighbors) {
      master.connect(neighbor);
    }
    byte[] bytes = "replicated object".getBytes(Charsets.UTF_8);
    ObjectKey key = new ObjectKey("object");
    for (Master.Transaction.Info info : master.upload(key, new ByteArrayInputStream(bytes))) {
      System.out.println(info.name() + " " + info.status() + " in " + info.duration() + "ns");
    }
  }

  /**
   * Answers a file request with the source's file, and a patch request with a bsdiff patch from
   * the source's previous version to the wanted one.
   */
  public static class SourceObtainer implements Jarmony.Obtainer {
    private final Jarmony jarmony;
    private final File source;

    public SourceObtainer(Jarmony jarmony, File source) {
      this.jarmony = jarmony;
      this.source = source;
    }

    @Override
    public void obtain(Jarmony.FileRequest request, ResultHandler handler) throws IOException {
      System.out.println("obtaining " + request.name + " whole");
      // request.name is a path relative to the tree root, as the synchronize test shows with
      // g/a/1.1/a-1.1.jar, so it is resolved under source.
      handler.handle(ByteChunk.whole(new File(source, request.name)));
    }

    @Override
    public void obtain(Jarmony.PatchRequest request, ResultHandler handler) throws IOException {
      System.out.println("obtaining " + request.name + " as a patch against "
          + request.previous.getVersion());
      // Versions.toPath turns the previous version's Gav into its repository path under source.
      // binaryDiff then goes from that file to the wanted file.
      handler.handle(jarmony.binaryDiff(new File(source, Versions.toPath(request.previous)),
          new File(source, request.name)));
    }
  }

  /**
   * Keeps each committed object in memory; with failCommit its commits fail.
   */
  public static class MemoryMaster extends Master {
    /**
     * Holds the bytes of each committed key. Commit puts and rollback removes under the same key,
     * so a later commit for a key replaces the earlier bytes.
     */
    public final Map<ObjectKey, byte[]> objects = new HashMap<>();
    private final boolean failCommit;

    public MemoryMaster(String name, boolean failCommit) {
      super(name);
      this.failCommit = failCommit;
    }

    @Override
    protected Transaction open(ObjectKey key) {
      return new Transaction() {
        // Each transaction buffers its own writes, and its clock starts when open is called.
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final long start = System.nanoTime();
        // volatile makes the status and duration set by commit or rollback visible to any thread
        // that later reads them through Info.
        private volatile Status status = Status.PENDING;
        private volatile long duration;

        @Override
        public Info info() {
          // The Info is a live view: each call reads the transaction's current fields rather than
          // a copy taken when the Info was made.
          return new Info() {
            @Override
            public String name() {
              return name;
            }

            @Override
            public Status status() {
              return status;
            }

            @Override
            public String url() {
              return "memory://" + name + "/" + key.name;
            }

            @Override
            public long duration() {
              return duration;
            }
          };
        }

        @Override
        public void write(byte[] buffer, int length) {
          // Only the first length bytes of the buffer are taken, so a reused buffer with stale
          // bytes past length adds nothing.
          bytes.write(buffer, 0, length);
        }

        @Override
        public boolean commit() {
          // The duration is set before the failure check, so a failed commit still reports its
          // time while its status stays PENDING.
          duration = System.nanoTime() - start;
          if (failCommit) {
            return false;
          }
          objects.put(key, bytes.toByteArray());
          status = Status.COMMITTED;
          return true;
        }

        @Override
        public boolean rollback() {
          duration = System.nanoTime() - start;
          // Removes whatever is stored under the key, whichever transaction put it there, and
          // always reports success.
          objects.remove(key);
          status = Status.ROLLED_BACK;
          return true;
        }
      };
    }
  }

  private static File sampleSource(File source) throws IOException {
    // The source holds demo 1.0, a changed 1.1 and a README, while the target holds the same 1.0
    // and an obsolete file. Mirror therefore has a new jar, a new plain file and a deletion to
    // handle.
    writeDemoJar(source, "1.0", "class A");
    writeDemoJar(source, "1.1", "class A, changed");
    Files.asCharSink(new File(source, "README.txt"), Charsets.UTF_8).write("demo repository\n");
    return source;
  }

  private static File sampleTarget(File target) throws IOException {
    writeDemoJar(target, "1.0", "class A");
    Files.asCharSink(new File(target, "obsolete.txt"), Charsets.UTF_8).write("obsolete\n");
    return target;
  }

  private static void writeDemoJar(File root, String version, String content) throws IOException {
    File jar = new File(root, DEMO + version + "/demo-" + version + ".jar");
    // Parent directories are made first. Jars.write takes alternating entry names and contents,
    // and an empty content follows each directory name.
    Files.createParentDirs(jar);
    Jars.write(jar, "META-INF/", "", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
        "demo/A.class", content, "META-INF/maven/demo.txt", "version=" + version);
  }
}
