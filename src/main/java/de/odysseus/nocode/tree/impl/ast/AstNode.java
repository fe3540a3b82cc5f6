package de.odysseus.nocode.tree.impl.ast;

import de.odysseus.nocode.tree.Node;

/**
 * Base of the abstract syntax tree nodes.
 */
public abstract class AstNode implements Node {
	/**
	 * Covariant return: every child of an AST node is itself an AST node.
	 */
	@Override
	public abstract AstNode getChild(int i);
}
