/*
 * Walks directory trees and reports each entry to a visitor as a path relative to a prefix, with
 * directories ending in "/". Siblings are visited in sorted order with '-' compared as '/'. A
 * visitor returning false stops the whole walk, and an optional cursor resumes a walk after a
 * given path. The List-returning filesIn overloads collect every path with no depth limit.
 */
package io.takari.jarmony.common;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class Paths {

  private Paths() {}

  public static interface PathVisitor {
    boolean visit(String path);
  }

  /**
   * Replacing '-' with '/' makes "a-b" sort the same as "a/b", matching the order used in the
   * cursor comparison below.
   */
  private static final Comparator<File> LEXICOGRAPHICAL_FILE_COMPARATOR = new Comparator<File>() {
    public int compare(File f1, File f2) {
      return f1.getPath().replace('-', '/').compareTo(f2.getPath().replace('-', '/'));
    }
  };

  private static final Comparator<String> LEXICOGRAPHICAL_COMPARATOR = new Comparator<String>() {
    public int compare(String f1, String f2) {
      return f1.replace('-', '/').compareTo(f2.replace('-', '/'));
    }
  };

  public static boolean isZip(File file) {
    return isZip(file.getName());
  }

  public static boolean isZip(String file) {

    if (file.endsWith(".jar") || file.endsWith(".war") || file.endsWith(".ear") || file.endsWith(".zip")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The prefix is dir's absolute path plus "/", so reported paths are relative to dir.
   */
  public static void filesIn(File dir, final int depth, final PathVisitor pi, String cursor) {
    filesIn(dir.getAbsolutePath() + "/", dir, depth, pi, cursor);
  }

  public static boolean isDirectory(String name) {
    return name.endsWith("/");
  }

  public static List<String> filesIn(File dir) {
    return filesIn(dir.getAbsolutePath() + "/", dir);
  }

  public static List<String> filesIn(String prefix, File dir) {
    final List<String> paths = new ArrayList<>();
    filesIn(prefix, dir, Integer.MAX_VALUE, new PathVisitor() {
      @Override
      public boolean visit(String path) {
        paths.add(path);
        return true;
      }
    }, null);
    return paths;
  }

  public static void filesIn(String prefix, File dir, PathVisitor pi, String cursor) {
    filesIn(prefix, dir, Integer.MAX_VALUE, pi, cursor);
  }

  public static void filesIn(String prefix, File dir, final int maxDepth, final PathVisitor pi, String cursor) {
    filesIn(prefix, dir, 0, maxDepth, pi, cursor);
  }

  /**
   * Returns false once the visitor asks to stop, so every recursion level unwinds at once; an
   * empty or unlistable directory counts as finished. current starts at 0, and recursion goes
   * deeper only while current is below depth.
   */
  private static boolean filesIn(String prefix, File dir, int current, final int depth, final PathVisitor pi, String cursor) {

    File[] fileList = dir.listFiles();
    if (fileList == null || fileList.length == 0) {
      return true;
    }
    Arrays.sort(fileList, LEXICOGRAPHICAL_FILE_COMPARATOR);
    for (File file : fileList) {
      String path = file.getAbsolutePath().substring(prefix.length());

      boolean emit = true;

      // With cursor "a/b/c.jar", "a" and "a/b" are prefixes of it, so they are entered but not
      // reported. "a/a.jar" sorts lower and is skipped, "a/b/c.jar" itself is not reported, and
      // "a/b/d.jar" is reported. A cursor ending in "/" reports that directory itself again.
      if (cursor != null) {
        boolean lesser = (LEXICOGRAPHICAL_COMPARATOR.compare(path, cursor) < 0);

        emit = cursor.equals(path + "/") || !cursor.startsWith(path) && !lesser;

        if (lesser && !cursor.startsWith(path)) {
          continue;
        }
      }

      if (file.isDirectory()) {
        if (emit && !pi.visit(path + "/")) {
          return false;
        }
        if (current < depth && !filesIn(prefix, file, current + 1, depth, pi, cursor)) {
          return false;
        }
      } else {
        if (emit && !pi.visit(file.getAbsolutePath().substring(prefix.length()))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Creates any missing parent directories of root/path and throws IllegalStateException if that
   * fails; the file itself is not created.
   */
  public static File makeParents(File root, String path) {
    File outfile = new File(root, path);
    if (!outfile.getParentFile().exists()) {
      Preconditions.checkState(outfile.getParentFile().mkdirs());
    }
    return outfile;
  }
}
