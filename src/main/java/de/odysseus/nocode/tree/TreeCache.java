package de.odysseus.nocode.tree;

/**
 * public interface for a simple cache mapping expression strings to trees.
 * 
 */
public interface TreeCache {
	/**
	 * Lookup key is the exact expression string, so strings differing only in whitespace are
	 * cached separately.
	 */
	Tree get(String expr);
	void put(String expr, Tree tree);
}
