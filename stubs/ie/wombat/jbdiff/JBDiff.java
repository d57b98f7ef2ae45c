/*
 * Stand-in for the bsdiff library's JBDiff, which no registry serves. It hands the work on to
 * jbsdiff (io.sigpipe:jbsdiff) and reports its failures as IOException.
 */
package ie.wombat.jbdiff;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.compressors.CompressorException;

public class JBDiff {

  public static void bsdiff(File oldFile, File newFile, File patchFile) throws IOException {
    try {
      FileUI.diff(oldFile, newFile, patchFile);
    } catch (CompressorException | InvalidHeaderException e) {
      throw new IOException(e);
    }
  }
}
