package io.takari.jarmony.common;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * A version string ordered as Maven orders versions, so 1.9 comes before 1.10 and 1.0-SNAPSHOT
 * before 1.0.
 */
public final class Version implements Comparable<Version> {

  /**
   * Only ordering is defined; equals and hashCode stay those of Object.
   */
  private final ComparableVersion version;

  public Version(String version) {
    this.version = new ComparableVersion(version);
  }

  @Override
  public int compareTo(Version that) {
    return version.compareTo(that.version);
  }
}
