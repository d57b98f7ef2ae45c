package io.takari.jarmony.hashing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarmonyTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final Jarmony jarmony = new Jarmony();

  private File file(String name, String content) throws Exception {
    File file = new File(temp.getRoot(), name);
    Files.createParentDirs(file);
    Files.asCharSink(file, Charsets.UTF_8).write(content);
    return file;
  }

  @Test
  public void binaryPatchTurnsOneFileIntoTheOtherAndRefusesACorruptPatch() throws Exception {
    File from = file("from.bin", "the quick brown fox jumps over the lazy dog");
    File to = file("to.bin", "the quick red fox jumped over the lazy dogs");
    File out = new File(temp.getRoot(), "out.bin");

    jarmony.binaryPatch(from, jarmony.binaryDiff(from, to).stream, out);

    assertArrayEquals(Files.toByteArray(to), Files.toByteArray(out));
    assertThrows(RuntimeException.class, () -> jarmony.binaryPatch(from,
        new ByteArrayInputStream("not a patch".getBytes(Charsets.UTF_8)), out));
  }
}
