/*
 * Hashes one plain file, rejecting directories and ZIPs up front, as a single-node tree whose
 * manifest, with empty encoding and type NONE, lists just the file's name.
 */
package io.takari.jarmony.hashing;

import com.google.common.base.Preconditions;

import io.takari.jarmony.common.Paths;

import java.io.File;
import java.io.IOException;

class RawFileHasher {
  private final File file;

  public RawFileHasher(File file) {
    Preconditions.checkArgument(!file.isDirectory() && !Paths.isZip(file),
        "File is either a directory or ZIP");
    this.file = file;
  }

  public ImmutableMerkleTree hash() throws IOException {
    return new MerkleTreeBuilder(file).build(new TreeManifest("", TreeManifest.TreeType.NONE));
  }
}
