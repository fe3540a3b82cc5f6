/*
 * Declares a tree node that reports its name, index, parameter count and varargs flag.
 */
package de.odysseus.nocode.tree;

/**
 * A function node.
 */
public interface FunctionNode extends Node {
	String getName();
	int getIndex();

	int getParamCount();
	boolean isVarArgs();
}
