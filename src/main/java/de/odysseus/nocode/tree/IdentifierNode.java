package de.odysseus.nocode.tree;

/**
 * an identifier node.
 */
public interface IdentifierNode extends Node {
	String getName();
	/**
	 * Index of this identifier within its tree; identifiers sharing a name are told apart by this
	 * value.
	 */
	int getIndex();
}
