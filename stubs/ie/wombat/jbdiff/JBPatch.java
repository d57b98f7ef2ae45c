/*
 * Stand-in for the bsdiff library's JBPatch, which no registry serves. It hands the work on to
 * jbsdiff (io.sigpipe:jbsdiff) and reports its failures, a corrupt patch among them, as
 * IOException.
 */
package ie.wombat.jbdiff;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.compressors.CompressorException;

public class JBPatch {

  public static void bspatch(File oldFile, File newFile, File patchFile) throws IOException {
    try {
      FileUI.patch(oldFile, newFile, patchFile);
    } catch (CompressorException | InvalidHeaderException e) {
      throw new IOException(e);
    }
  }
}
