/*
 * Holds the result of a tree comparison: changed paths with their target HashInfo, and paths to
 * delete; the no-argument constructor leaves both null.
 */
package io.takari.jarmony.hashing;

import java.util.Map;
import java.util.Set;

public class TreeDelta {
  Map<String, HashInfo> delta;
  Set<String> deletions;

  public TreeDelta() {}

  public TreeDelta(Map<String, HashInfo> delta, Set<String> deletions) {
    this.delta = delta;
    this.deletions = deletions;
  }

  public Map<String, HashInfo> getDelta() {
    return delta;
  }

  public Set<String> getDeletions() {
    return deletions;
  }
}
