/*
 * Converts between repository-relative paths and Gav coordinates through one shared
 * M2GavCalculator. It also finds an artifact's other versions by listing the version directories
 * that sit beside the current one in the repository.
 */
package io.takari.jarmony.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Versions {

  private Versions() {}

  private static final M2GavCalculator m2GavCalculator = new M2GavCalculator();

  /**
   * Expects the artifact file's parent to be its version directory, and returns an empty list if
   * that directory's name does not end with the version. Returns every other sibling directory
   * whose derived path has an existing parent directory, sorted by Gav's natural order.
   */
  public static List<Gav> previousVersions(File root, Gav current) {

    File file = new File(root, toPath(current));
    File parent = file.getParentFile();

    if (!parent.getName().endsWith(current.getVersion())) {
      return ImmutableList.of();
    }
    File[] files = parent.getParentFile().listFiles();
    if (files == null) {
      return ImmutableList.of();
    }
    List<Gav> previousVersions = new ArrayList<>();
    for (File versionDir : files) {
      if (versionDir.isDirectory()) {
        String candidate = versionDir.getName();
        if (!candidate.equals(current.getVersion())) {
          Gav gav = current.copy(candidate);
          String otherPath = toPath(gav);
          if (new File(root, otherPath.substring(0, otherPath.lastIndexOf("/"))).exists()) {
            previousVersions.add(gav);
          }
        }
      }
    }
    Collections.sort(previousVersions);
    return previousVersions;
  }

  /**
   * Returns the last element of that sorted list, or null when the list is empty.
   */
  public static Gav lastPreviousVersion(File root, Gav version) {
    return Iterables.getLast(previousVersions(root, version), null);
  }

  public static Gav toGav(String path) {
    return m2GavCalculator.pathToGav(path);
  }

  public static String toPath(Gav gav) {
    return m2GavCalculator.gavToPath(gav);
  }
}
