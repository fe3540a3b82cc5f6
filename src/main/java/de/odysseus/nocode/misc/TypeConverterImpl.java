package de.odysseus.nocode.misc;

/**
 * Default conversions: the EL coercion rules of juel's converter.
 */
public class TypeConverterImpl extends de.odysseus.el.misc.TypeConverterImpl implements TypeConverter {
}
