/*
 * Holds the five coordinates of one repository file as an immutable value. Equality and hashing
 * use all five fields, and only the classifier may be null. compareTo looks at the version alone,
 * so it agrees with equals only among Gavs that share the other four fields.
 */
package io.takari.jarmony.common;

import com.google.common.base.Objects;

/**
 * Maven coordinates of one file in a repository, ordered by version.
 */
public final class Gav implements Comparable<Gav> {

  private final String groupId;
  private final String artifactId;
  private final String version;
  private final String classifier;
  private final String extension;

  public Gav(String groupId, String artifactId, String version, String classifier,
      String extension) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.classifier = classifier;
    this.extension = extension;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  String getClassifier() {
    return classifier;
  }

  String getExtension() {
    return extension;
  }

  /**
   * The same coordinates at another version.
   */
  public Gav copy(String version) {
    return new Gav(groupId, artifactId, version, classifier, extension);
  }

  @Override
  public int compareTo(Gav that) {
    // Both version strings are parsed again on every call, and Maven order applies, so 1.9 sorts
    // before 1.10 where a plain string comparison would put it after.
    return new Version(version).compareTo(new Version(that.version));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Gav)) {
      return false;
    }
    Gav that = (Gav) o;
    // groupId, artifactId, version and extension are dereferenced directly, so a null in any of
    // them throws here. The classifier goes through Objects.equal because a file without a
    // classifier stores null.
    return groupId.equals(that.groupId) && artifactId.equals(that.artifactId)
        && version.equals(that.version) && Objects.equal(classifier, that.classifier)
        && extension.equals(that.extension);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(groupId, artifactId, version, classifier, extension);
  }
}
