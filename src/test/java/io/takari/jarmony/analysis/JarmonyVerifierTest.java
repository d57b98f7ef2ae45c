/*
 * Writes versions 1.9 and 1.10 of one jar into a temporary local repository. It then runs
 * JarmonyVerifier.main with user.home pointed at the temporary folder and System.err captured, and
 * checks that the log reports the comparison from 1.9 to 1.10 and the word EQUAL.
 */
package io.takari.jarmony.analysis;

import static org.junit.Assert.assertTrue;

import io.takari.jarmony.hashing.Jars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarmonyVerifierTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void rebuildsUpperVersionEqual() throws Exception {
    for (String version : new String[] {"1.9", "1.10"}) {
      File dir = new File(temp.getRoot(), ".m2/repository/org/foo/bar/" + version);
      dir.mkdirs();
      Jars.write(new File(dir, "bar-" + version + ".jar"), "META-INF/", "",
          "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "b/", "", "b/B.class",
          "class B " + version, "a/", "", "a/A.class", "class A",
          "META-INF/maven/", "", "META-INF/maven/pom.txt", "version=" + version);
    }
    String home = System.getProperty("user.home");
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The property and the error stream are both global to the JVM. The finally block restores
    // them even when main throws, so later tests don't run against the temporary home or a
    // captured stream.
    System.setProperty("user.home", temp.getRoot().getPath());
    System.setErr(new PrintStream(log, true));
    try {
      JarmonyVerifier.main(new String[0]);
    } finally {
      System.setErr(err);
      System.setProperty("user.home", home);
    }
    assertTrue(log.toString(), log.toString().contains("Comparing bar : 1.9 -> 1.10"));
    assertTrue(log.toString(), log.toString().contains("EQUAL"));
  }
}
