package de.odysseus.nocode.tree;

/**
 * A generic node from an expression tree.
 * 
 * <p>Besides their type, nodes potentially have child nodes.
 * The number of children is given by their {@link #getCardinality cardinality}.
 * Think of the set of nodes forming a tree (or better: a DAG) rooted by its parameters.
 */
public interface Node {
	/**
	 * The number of child nodes.
	 * @return the cardinality of this node
	 */
	int getCardinality();

	/**
	 * An indexed child node.
	 * @param index
	 * @return the indexed child node (<code>null</code> if <code>getCardinality() == 0</code>)
	 */
	Node getChild(int index);
}
