package io.takari.jarmony.hashing;

import static org.junit.Assert.assertArrayEquals;

import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveDeltaTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final Jarmony jarmony =
      new Jarmony(new Jarmony.Configuration().hashNamesOnly(false).hashInsideArchives(true),
          MoreExecutors.newDirectExecutorService());

  private File rebuild(File from, File to) throws Exception {
    File out = temp.newFile("out.jar");
    ArchiveDelta.diff(jarmony.hashFile(temp.getRoot(), from), jarmony.hashFile(temp.getRoot(), to))
        .rebuild(from, new FileOutputStream(out));
    return out;
  }

  @Test
  public void rebuildsJarInNameOrderByteForByte() throws Exception {
    File from = Jars.write(temp.newFile("a-1.0.jar"), "META-INF/", "", "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "a/", "", "a/A.class", "class A", "a/notes.txt", "old");
    File to = Jars.write(temp.newFile("a-1.1.jar"), "META-INF/", "", "META-INF/MANIFEST.MF",
        "Manifest-Version: 1.0\n", "a/", "", "a/A.class", "class A", "a/B.class", "class B",
        "a/notes.txt", "new notes");
    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(rebuild(from, to)));
  }
}
