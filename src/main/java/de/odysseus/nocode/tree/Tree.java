package de.odysseus.nocode.tree;

/**
 * Parsed expression tree, as built by a {@link TreeBuilder} and kept by a {@link TreeCache}.
 */
public class Tree {
}
