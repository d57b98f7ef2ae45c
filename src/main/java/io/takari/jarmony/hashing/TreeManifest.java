/*
 * Describes a hashed tree: its encoding, a TreeType, the path-to-HashInfo directory and a cursor
 * string. MerkleTreeBuilder.build fills directory and cursor through setDirectory, while
 * ofDirectory builds a DIRECTORY-typed manifest with empty encoding from an existing map.
 */
package io.takari.jarmony.hashing;

import java.util.Map;

public class TreeManifest {
	public static enum TreeType {
		NONE,
		PLEXUS_ZIP,
		PROVISIO_ZIP,
		DIRECTORY,
	}
	
	public String encoding;
	public TreeType treeType;
	public Map<String, HashInfo> directory;
	public String cursor; 
	
	public TreeManifest() { }
	
	public TreeManifest(String encoding, TreeType treeType) {
		this.encoding = encoding;
		this.treeType = treeType;
	}
	
	public void setDirectory(Map<String, HashInfo> directory, String cursor) {
		this.directory = directory;
		this.cursor = cursor;
	}
	
	public void clearCursor() {
	    this.cursor = null;
	}
	
	public Map<String, HashInfo> getDirectory() {
		return this.directory; 
	}
	
	public static TreeManifest ofDirectory(Map<String, HashInfo> dir, String cursor) {
		TreeManifest metadata = new TreeManifest("", TreeType.DIRECTORY);
		metadata.directory = dir;
		metadata.cursor = cursor;
		return metadata;
	}
}
