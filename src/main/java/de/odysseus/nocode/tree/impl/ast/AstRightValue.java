package de.odysseus.nocode.tree.impl.ast;

/**
 * Abstract syntax right values: nodes that give a value and cannot be assigned to.
 */
public abstract class AstRightValue extends AstNode {
}
