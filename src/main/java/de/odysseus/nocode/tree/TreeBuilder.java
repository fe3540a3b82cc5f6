package de.odysseus.nocode.tree;

import java.io.Serializable;

/**
 * Builder creating trees from expressions.
 */
public interface TreeBuilder extends Serializable {
	/**
	 * Builds a tree from an expression.
	 * 
	 * @param expr the expression string
	 * @return built tree
	 * @throws TreeBuilderException in case of any complications
	 */
	Tree build(String expr) throws TreeBuilderException;
}
