package de.odysseus.nocode.tree.impl.ast;

/**
 * Literals are {@link AstRightValue abstract syntax right values} that hold
 * literal values {@link Object}.
 * 
 */
public abstract class AstLiteral extends AstRightValue {
	/**
	 * Final here: no literal subclass may report children, which matches getChild returning null.
	 */
	@Override
	public final int getCardinality() {
		return 0;
	}

	@Override
	public final AstNode getChild(int i) {
		return null;
	}
}
