/*
 * Converts a repository-relative path to a Gav and back, keeping no state. The last three segments
 * of a path are read as the file name, the version directory and the artifactId, and the segments
 * before them are joined with dots to form the groupId. Snapshot handling runs in both directions
 * so that a timestamped snapshot file round-trips.
 */
package io.takari.jarmony.common;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps paths of the Maven 2 repository layout,
 * g/r/o/u/p/artifactId/version/artifactId-version[-classifier].extension, to coordinates and back.
 * A timestamped snapshot keeps its timestamp in the version and lives in the -SNAPSHOT directory.
 */
public class M2GavCalculator {

  private static final String SNAPSHOT = "-SNAPSHOT";

  /**
   * Matches a dash, eight digits, a dot, six digits, a dash and a build number, which together
   * replace -SNAPSHOT in a snapshot file name.
   */
  private static final Pattern TIMESTAMP = Pattern.compile("-\\d{8}\\.\\d{6}-\\d+");

  /**
   * Returns null when the path does not fit the layout.
   */
  public Gav pathToGav(String path) {
    String[] segments = path.split("/");
    // At least one group segment is required, so bar/1.0/bar-1.0.jar, which has only three
    // segments, gives null.
    if (segments.length < 4) {
      return null;
    }
    String fileName = segments[segments.length - 1];
    String version = segments[segments.length - 2];
    String artifactId = segments[segments.length - 3];
    String groupId = Joiner.on('.').join(Arrays.asList(segments).subList(0, segments.length - 3));

    if (version.endsWith(SNAPSHOT)) {
      // bar-1.0-20240101.120000-1.jar in 1.0-SNAPSHOT has the version 1.0-20240101.120000-1
      String stem = artifactId + "-" + version.substring(0, version.length() - SNAPSHOT.length());
      // For the directory 2.0-SNAPSHOT and the file bar-2.0-12345678.123456-3.jar, the stem is
      // bar-2.0 and the match must begin right after it. The version then becomes
      // 2.0-12345678.123456-3. A file without a timestamp keeps 2.0-SNAPSHOT.
      Matcher timestamp = TIMESTAMP.matcher(fileName);
      if (fileName.startsWith(stem)
          && timestamp.region(stem.length(), fileName.length()).lookingAt()) {
        version = stem.substring(artifactId.length() + 1) + timestamp.group();
      }
    }
    String prefix = artifactId + "-" + version;
    if (!fileName.startsWith(prefix)) {
      return null;
    }

    String rest = fileName.substring(prefix.length());
    String classifier = null;
    if (rest.startsWith("-")) {
      int dot = rest.indexOf('.');
      // dot is -1 when there is no dot at all and 1 for an empty classifier, as in bar-1.0-.jar,
      // so both cases give null.
      if (dot < 2) {
        return null;
      }
      classifier = rest.substring(1, dot);
      rest = rest.substring(dot);
    }
    // An extension of at least one character must follow the dot, so a file named exactly
    // artifactId-version gives null.
    if (!rest.startsWith(".") || rest.length() < 2) {
      return null;
    }
    return new Gav(groupId, artifactId, version, classifier, rest.substring(1));
  }

  public String gavToPath(Gav gav) {
    // replaceFirst turns a timestamped version back into its -SNAPSHOT directory, while the file
    // name keeps the full timestamped version. A plain version passes through unchanged.
    StringBuilder path = new StringBuilder()
        .append(gav.getGroupId().replace('.', '/')).append('/')
        .append(gav.getArtifactId()).append('/')
        .append(TIMESTAMP.matcher(gav.getVersion()).replaceFirst(SNAPSHOT)).append('/')
        .append(gav.getArtifactId()).append('-').append(gav.getVersion());
    if (gav.getClassifier() != null) {
      path.append('-').append(gav.getClassifier());
    }
    return path.append('.').append(gav.getExtension()).toString();
  }
}
