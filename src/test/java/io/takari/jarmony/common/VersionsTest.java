/*
 * Checks Versions conversion between paths and Gavs in both directions, including a timestamped
 * snapshot and two rejected paths. It also checks that lastPreviousVersion chooses by Maven
 * version order.
 */
package io.takari.jarmony.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionsTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void mavenLayoutRoundTrip() {
    for (String path : new String[] {"org/foo/bar/1.0/bar-1.0.jar",
        "org/foo/bar/1.0/bar-1.0-sources.jar",
        "org/foo/bar/1.0-SNAPSHOT/bar-1.0-20240101.120000-1.jar"}) {
      assertEquals(path, Versions.toPath(Versions.toGav(path)));
    }
    assertEquals("1.0-20240101.120000-1",
        Versions.toGav("org/foo/bar/1.0-SNAPSHOT/bar-1.0-20240101.120000-1.jar").getVersion());
    // The first path has too few segments for a group id. In the next one, the file name doesn't
    // begin with the artifact id.
    assertNull(Versions.toGav("bar/1.0/bar-1.0.jar"));
    assertNull(Versions.toGav("org/foo/bar/1.0/baz-1.0.jar"));
  }

  @Test
  public void lastPreviousVersionFollowsMavenOrder() throws Exception {
    File root = temp.getRoot();
    for (String version : new String[] {"1.9", "1.10"}) {
      new File(root, "org/foo/bar/" + version).mkdirs();
    }
    Gav current = Versions.toGav("org/foo/bar/1.11/bar-1.11.jar");
    // The expected answer is 1.10, which a string comparison of directory names would rank below
    // 1.9.
    assertEquals(current.copy("1.10"), Versions.lastPreviousVersion(root, current));
  }
}
