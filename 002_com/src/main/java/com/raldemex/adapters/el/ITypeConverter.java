package com.raldemex.adapters.el;

import javax.el.ELException;

/**
 * An interface for type conversion.
 */
public interface ITypeConverter {
	/**
	 * @param arg
	 *            the argument to be converted. In the case of a property, this
	 *            will be null
	 * @param targetClass
	 *            the desired type to get converted to
	 * @return A converted target class if the TypeConverter can convert the arg
	 *         to the desired class type, null otherwise.
	 * @throws ELException
	 *             if an error occurs. This will only be thrown if the
	 *             TypeConverter is a match (i.e. is a match that should have
	 *             resolved the type). Otherwise, it should return null (with no
	 *             exception).
	 */
	public <T> T convert(Object arg, Class<T> targetClass) throws ELException;
}
