/*
 * Applies a TreeDelta to the directory under root. It can first delete listed paths, then creates
 * the listed directories and fetches the listed files not already on disk. If a file's path parses
 * to a version coordinate and an earlier version exists locally, it asks the Obtainer for a patch.
 * The reply is then either written whole or turned into the new file by the Patcher from the
 * earlier file. Every other missing file is requested whole. The listener is told about each path
 * once its handler has written it. Files that already exist are left untouched and not reported.
 */
package io.takari.jarmony.hashing;

import static io.takari.jarmony.common.ByteChunk.Kind.WHOLE;
import static io.takari.jarmony.common.Paths.isDirectory;
import static io.takari.jarmony.common.Paths.makeParents;
import static io.takari.jarmony.common.Streams.zerocopy;
import static io.takari.jarmony.common.Versions.lastPreviousVersion;
import static io.takari.jarmony.common.Versions.toGav;
import static io.takari.jarmony.common.Versions.toPath;

import io.takari.jarmony.common.ByteChunk;
import io.takari.jarmony.common.Gav;
import io.takari.jarmony.hashing.Jarmony.FileRequest;
import io.takari.jarmony.hashing.Jarmony.Obtainer;
import io.takari.jarmony.hashing.Jarmony.Obtainer.ResultHandler;
import io.takari.jarmony.hashing.Jarmony.PatchRequest;
import io.takari.jarmony.hashing.Jarmony.WriteListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.fest.util.Files;

class DirectoryTreeReconstructor {

  /**
   * Produces outputFile from previousFile and the patch content read from newVersion.
   */
  interface Patcher {
    public void patch(File previousFile, InputStream newVersion, File outputFile);
  }

  private final boolean delete;
  private final Patcher patcher;
  private final File root;
  private final Obtainer obtainer;

  DirectoryTreeReconstructor(File root, boolean delete, Patcher patcher, Obtainer obtainer) {
    this.delete = delete;
    this.patcher = patcher;
    this.root = root;
    this.obtainer = obtainer;
  }

  public void reconstruct(TreeDelta manifest, final WriteListener listener) throws IOException {
    // Deletions run before any writes, so a path that is both deleted and listed in the delta is
    // fetched again.
    if (delete) {
      for (String deletion : manifest.deletions) {
        // resolve rejects any path that leads outside root before anything is deleted.
        Files.delete(resolve(deletion));
      }
    }

    for (final Map.Entry<String, HashInfo> entry : manifest.delta.entrySet()) {
      String path = entry.getKey();
      final HashInfo info = entry.getValue();
      final File file = resolve(path);

      if (isDirectory(path)) {
        file.mkdirs();
        listener.written(path, info);
      } else if (!file.exists()) {
        makeParents(root, path);

        Gav current = toGav(path);

        // A null coordinate means the path is not versioned, so it falls through to a whole-file
        // request.
        if (current != null) {
          Gav previous = lastPreviousVersion(root, current);
          if (previous != null) {
            final File previousFile = new File(root, toPath(previous));
            if (previousFile.exists()) {
              obtainer.obtain(new PatchRequest(path, previous, info), new ResultHandler() {
                @Override
                public void handle(ByteChunk chunk) throws IOException {
                  try (InputStream stream = chunk.stream) {
                    // The reply to a patch request may carry the whole file, which is copied as-is
                    // instead of being patched.
                    if (chunk.kind == WHOLE) {
                      zerocopy(stream, file, chunk.available);
                    } else {
                      patcher.patch(previousFile, stream, file);
                    }
                    listener.written(path, info);
                  }
                }
              });
              // Skips the whole-file request below, since the patch request already covers this
              // path.
              continue;
            }
          }
        }

        obtainer.obtain(new FileRequest(path, info), new ResultHandler() {
          @Override
          public void handle(ByteChunk chunk) throws IOException {
            try (InputStream stream = chunk.stream) {
              zerocopy(stream, file, chunk.available);
            }
            listener.written(path, info);
          }
        });
      }
    }
  }

  /**
   * Compares canonical paths so that .. segments and links are resolved first. For example, with
   * root /data, the path ../etc/x resolves to /etc/x and is rejected. The separator suffix keeps a
   * sibling such as /data2 from passing the prefix test, while root itself is allowed.
   */
  private File resolve(String path) throws IOException {
    File file = new File(root, path);
    String base = root.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!target.equals(base) && !target.startsWith(prefix)) {
      throw new IOException("Path is outside of " + root + ": " + path);
    }
    return file;
  }
}
