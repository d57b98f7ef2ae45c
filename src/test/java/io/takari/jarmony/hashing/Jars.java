package io.takari.jarmony.hashing;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * Writes test jars with java.util.jar.JarOutputStream, entries in the order given as name and
 * content pairs. Names ending in '/' are directories; ".txt" entries are stored, others deflated.
 */
public final class Jars {

  private Jars() {}

  public static File write(File file, String... namesAndContents) throws IOException {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      // An odd number of arguments fails here at index i + 1, after the earlier pairs are already
      // written.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        byte[] content = namesAndContents[i + 1].getBytes(Charsets.UTF_8);
        ZipEntry entry = new ZipEntry(namesAndContents[i]);
        // A fixed timestamp keeps the jar bytes the same from run to run.
        entry.setTime(1700000000000L);
        // STORED entries need size and CRC set before putNextEntry, or JarOutputStream rejects
        // them.
        if (entry.getName().endsWith(".txt")) {
          CRC32 crc = new CRC32();
          crc.update(content);
          entry.setMethod(ZipEntry.STORED);
          entry.setSize(content.length);
          entry.setCrc(crc.getValue());
        }
        out.putNextEntry(entry);
        out.write(content);
        out.closeEntry();
      }
    }
    return file;
  }
}
