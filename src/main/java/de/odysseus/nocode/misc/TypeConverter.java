package de.odysseus.nocode.misc;

import java.io.Serializable;

import javax.el.ELException;

/**
 * An expression engine specific way to coerce (convert) expression objects to specific types.
 *
 * <p>The concrete rules depend on the actual expression engine.
 */
public interface TypeConverter extends Serializable {
	/**
	 * Shared converter instance used wherever no engine-specific converter is supplied; the
	 * interface is Serializable, so holders of it can be serialized too.
	 */
	public static final TypeConverter DEFAULT = new TypeConverterImpl();

	<T> T convert(Object object, Class<T> type) throws ELException;
}
