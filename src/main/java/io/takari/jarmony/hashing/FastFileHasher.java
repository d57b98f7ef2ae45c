/*
 * Builds a one-entry tree whose hash covers the path plus the file length rather than the file's
 * bytes.
 */
package io.takari.jarmony.hashing;

import static io.takari.jarmony.hashing.TreeManifest.TreeType.NONE;

import io.takari.jarmony.common.Hashes;

import java.io.File;
import java.io.IOException;

class FastFileHasher {

  public static ImmutableMerkleTree hash(File file, String path) throws IOException {
    return new MerkleTreeBuilder(path, FileData.from(file, Hashes.of(path + file.length())))
        .build(new TreeManifest("", NONE));
  }
}
