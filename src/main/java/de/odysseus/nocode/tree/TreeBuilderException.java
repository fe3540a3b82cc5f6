package de.odysseus.nocode.tree;

import javax.el.ELException;

/**
 * Exception type thrown in build phase (scan/parse).
 */
public class TreeBuilderException extends ELException {
}
