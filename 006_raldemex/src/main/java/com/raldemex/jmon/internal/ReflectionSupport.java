/*
 * Converts text values into typed objects and applies values reflectively: it builds instances
 * through public constructors, writes public fields and invokes public static methods.
 * createTypedObjects maps each string onto the type at the same index through createTypedObject.
 * createTypedObject handles long, double, boolean and String directly, and otherwise calls the
 * target type's public valueOf(String). The exceptions these methods catch are logged as warnings
 * and rethrown as CompoundException, so callers see one checked exception type. All methods are
 * static, and the only shared member is the logger.
 */
package com.raldemex.jmon.internal;

import com.raldemex.util.CompoundException;
import com.raldemex.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Provides Reflection support such as helper methods.
 * </p>
 */
public class ReflectionSupport {
	
	private static final Logger logger = 
		Logger.getLogger(ReflectionSupport.class);

	/**
	 * <p>
	 * Not instantiable.
	 * </p>
	 */
	private ReflectionSupport() {
	}

	/**
	 * Converts each string value to the target type at the same index.
	 */
	public static Object[] createTypedObjects(String[] stringValues,
			Class[] targetTypes) throws CompoundException {
		// The result length comes from stringValues, so targetTypes must be at least as long or
		// indexing throws ArrayIndexOutOfBoundsException. The first failed conversion ends the
		// loop, so no partly filled array is returned.
		Object[] typedObjects = new Object[stringValues.length];
		for (int i = 0; i < typedObjects.length; i++) {
			typedObjects[i] = createTypedObject(stringValues[i], targetTypes[i]);
		}
		return typedObjects;
	}
	
	/**
	 * Converts a string value to the given target type.
	 */
	public static Object createTypedObject(String stringValue,
			Class targetType) throws CompoundException {
		Object typedObject = null;
		
		// Primitive targets are matched by identity with the primitive class literals. The wrapper
		// classes Long, Double and Boolean therefore fall through to the valueOf branch. Results
		// are always boxed; for example, long.class with "42" yields a Long holding 42.
		if (targetType == long.class) {
			typedObject = createPrimitiveLongObject(stringValue);
		} else if (targetType == double.class) {
			typedObject = createPrimitiveDoubleObject(stringValue);
		} else if (targetType == boolean.class) {
			typedObject = createPrimitiveBooleanObject(stringValue);
		} else if (targetType == String.class) {
			// Strip surrounding quotes, if present.
			if (stringValue != null && stringValue.length() >= 2
					&& stringValue.startsWith("\"") && stringValue.endsWith("\"")) {
				// Quotes are removed only when the value both starts and ends with a double quote,
				// so "\"abc\"" becomes "abc". A value such as "\"abc", a single quote character,
				// or null passes through unchanged.
				typedObject = stringValue.substring(1, stringValue.length() - 1);
			} else {
				typedObject = stringValue;
			}
		} else {
			// Resort to other creation methods available in the JDK.
			try {
				
				// Wrappers such as Integer are handled here through their public static
				// valueOf(String). Primitive classes such as int.class have no methods, so they
				// end in the NoSuchMethodException branch, as does Character, which has no String
				// overload. If a public valueOf(String) is not static, invoking it with a null
				// target raises NullPointerException, which is not caught here.
				Method method = targetType.getMethod("valueOf", String.class);
				typedObject = method.invoke(null, stringValue);
			} catch (NoSuchMethodException nsme) {
				String msg = "ReflectionSupport.createTypedObject() - " +
								"Failed to find valueOf(String) method.";
				logger.warn(msg);
				throw new CompoundException(msg, nsme);
			} catch (InvocationTargetException ite) {
				String msg = "ReflectionSupport.createTypedObject() - " +
						"Failed to invoke valueOf(String) method "+
						"(InvocationTargetException).";
				logger.warn(msg);
				throw new CompoundException(msg, ite);
			}  catch (IllegalAccessException iae) {
				String msg = "ReflectionSupport.createTypedObject() - " +
				"Failed to invoke valueOf(String) method "+
				"(IllegalAccessException).";
				logger.warn(msg);
				throw new CompoundException(msg, iae);
			}
		}
		
		logger.debug("ReflectionSupport.createTypedObject() - " +
						"stringValue=" + stringValue + ", " +
						"targetType=" + targetType.getName() + ", " +
						"typedObject=" + typedObject);

		return typedObject;
	}

	/**
	 * Parses a string into a long.
	 */
	public static Object createPrimitiveLongObject(String stringValue)
			throws CompoundException {
		Object typedObject = null;

		try {
			
			// Because parseLong is called reflectively, its NumberFormatException for input such
			// as "1.5", null, or a number beyond the long range surfaces as
			// InvocationTargetException. The result for "12" is a boxed Long.
			Method method = Long.class.getMethod("parseLong", String.class);
			typedObject = method.invoke(null, stringValue);
		} catch (NoSuchMethodException nsme) {
			String msg = "ReflectionSupport.createPrimitiveLongObject() - " +
							"Failed to find parseLong(String) method.";
			logger.warn(msg);
			throw new CompoundException(msg, nsme);
		} catch (InvocationTargetException ite) {
			String msg = "ReflectionSupport.createPrimitiveLongObject() - " +
							"Failed to invoke parseLong(String) method "+
							"(InvocationTargetException).";
			logger.warn(msg);
			throw new CompoundException(msg, ite);
		}  catch (IllegalAccessException iae) {
			String msg = "ReflectionSupport.createPrimitiveLongObject() - " +
							"Failed to invoke parseLong(String) method "+
							"(IllegalAccessException).";
			logger.warn(msg);
			throw new CompoundException(msg, iae);
		}
		
		logger.debug("ReflectionSupport.createPrimitiveLongObject() - " +
						"stringValue=" + stringValue + ", " +
						"targetType=long, " +
						"typedObject=" + typedObject);

		return typedObject;
	}

	/**
	 * Parses a string into a double.
	 */
	public static Object createPrimitiveDoubleObject(String stringValue)
			throws CompoundException {
		Object typedObject = null;
		
		try {
			// parseDouble accepts forms such as "1e3", giving 1000.0, and "NaN". Null input or
			// unparsable text fails through the InvocationTargetException branch.
			Method method = Double.class.getMethod("parseDouble", String.class);
			typedObject = method.invoke(null, stringValue);
		} catch (NoSuchMethodException nsme) {
			String msg = "ReflectionSupport.createPrimitiveDoubleObject() - " +
							"Failed to find parseDouble(String) method.";
			logger.warn(msg);
			throw new CompoundException(msg, nsme);
		} catch (InvocationTargetException ite) {
			String msg = "ReflectionSupport.createPrimitiveDoubleObject() - " +
							"Failed to invoke parseDouble(String) method "+
							"(InvocationTargetException).";
			logger.warn(msg);
			throw new CompoundException(msg, ite);
		}  catch (IllegalAccessException iae) {
			String msg = "ReflectionSupport.createPrimitiveDoubleObject() - " +
							"Failed to invoke parseDouble(String) method "+
							"(IllegalAccessException).";
			logger.warn(msg);
			throw new CompoundException(msg, iae);
		}
		
		logger.debug("ReflectionSupport.createPrimitiveDoubleObject() - " +
						"stringValue=" + stringValue + ", " +
						"targetType=double, " +
						"typedObject=" + typedObject);

		return typedObject;
	}

	/**
	 * Parses a string into a boolean.
	 */
	public static Object createPrimitiveBooleanObject(String stringValue)
			throws CompoundException {
		Object typedObject = null;
		
		try {
			// parseBoolean never throws. It gives true only for "true" in any letter case and
			// false for anything else, null included, so bad input never reaches these catch
			// blocks.
			Method method = Boolean.class.getMethod("parseBoolean", String.class);
			typedObject = method.invoke(null, stringValue);
		} catch (NoSuchMethodException nsme) {
			String msg = "ReflectionSupport.createPrimitiveBooleanObject() - " +
							"Failed to find parseBoolean(String) method.";
			logger.warn(msg);
			throw new CompoundException(msg, nsme);
		} catch (InvocationTargetException ite) {
			String msg = "ReflectionSupport.createPrimitiveBooleanObject() - " +
							"Failed to invoke parseBoolean(String) method "+
							"(InvocationTargetException).";
			logger.warn(msg);
			throw new CompoundException(msg, ite);
		}  catch (IllegalAccessException iae) {
			String msg = "ReflectionSupport.createPrimitiveBooleanObject() - " +
							"Failed to invoke parseBoolean(String) method "+
							"(IllegalAccessException).";
			logger.warn(msg);
			throw new CompoundException(msg, iae);
		}
		
		logger.debug("ReflectionSupport.createPrimitiveBooleanObject() - " +
						"stringValue=" + stringValue + ", " +
						"targetType=boolean, " +
						"typedObject=" + typedObject);

		return typedObject;
	}
	
	/**
	 * Constructs an instance of the class via its public constructor
	 * with the given parameter types.
	 * 
	 * @param clazz
	 * @param paramTypes
	 * @param params
	 * @return the new instance
	 */
	public static Object constructInstance(Class clazz,
			Class[] paramTypes, Object[] params) throws CompoundException {
		
		Object obj = null;
		
		try {
			// getConstructor matches paramTypes exactly and searches only public constructors; for
			// example, a public constructor taking long is found with long.class but not with
			// Long.class. newInstance unboxes a Long argument for a long parameter.
			Constructor constructor = clazz.getConstructor(paramTypes);
			obj = constructor.newInstance(params);
		} catch (NoSuchMethodException nsme) {
			String msg = "ReflectionSupport.constructInstance() - " +
							"Failed to find a constructor with the " +
							"given parameter types.  " +
							"Detail: " +
							nsme.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg, nsme);
		} catch (Exception e) {
			String msg = "ReflectionSupport.constructInstance() - " +
							"Failed to invoke a constructor with the " +
							"given parameter types.  " +
							"Detail: " +
							e.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg, e);
		}
		
		return obj;
	}
	
	/**
	 * Returns the public non-static fields of the class.
	 */
	public static Field[] getNonStaticFields(Class clazz) {
		List<Field> nonStaticFields = new LinkedList<Field>();
		
		// getFields includes public fields inherited from superclasses and interfaces. Interface
		// fields are always static, so this filter drops them. The output order follows getFields.
		for (Field field : clazz.getFields()) {
			if (isNonStaticField(field)) {
				nonStaticFields.add(field);
			}
		}
		
		return nonStaticFields.toArray(new Field[0]);
	}
	
	/**
	 * Whether the field is not static.
	 */
	public static boolean isNonStaticField(Field field) {
		return (!Modifier.isStatic(field.getModifiers()));
	}
	
	/**
	 * Sets the named public fields of the object to the given values.
	 */
	public static void setFieldValues(Object obj, String[] fieldNames, Object[] fieldValues) 
		throws CompoundException {
		
		// Fields are resolved on the runtime class, so public fields declared by a subclass are
		// reachable too. Assignment runs in order and stops at the first failure, leaving earlier
		// fields already set. fieldValues must be at least as long as fieldNames.
		Class clazz = obj.getClass();
		
		try {
			for (int i=0; i<fieldNames.length; i++) {
				clazz.getField(fieldNames[i]).set(obj, fieldValues[i]);
			} 
		} catch (NoSuchFieldException nsfe) {
			String msg = "ReflectionSupport.setFieldValues() - " +
							"Failed to find a field with the " +
							"given name.  " +
							"Detail: " +
							nsfe.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg);
		} catch (IllegalArgumentException iae) {
			String msg = "ReflectionSupport.setFieldValues() - " +
							"Failed to set a field value with the " +
							"given name.  " +
							"Detail: " +
							iae.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg);
		} catch (IllegalAccessException iae) {
			String msg = "ReflectionSupport.setFieldValues() - " +
			"Failed to set a field value with the " +
			"given name.  " +
			"Detail: " +
			iae.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg);
		}
	}
	
	/**
	 * Calls a public static method of the class.
	 * 
	 * @param clazz
	 * 
	 * @param methodName
	 * 
	 * @param paramterTypes
	 * 
	 * @param parameters
	 * 
	 * @return The returned value, if any.
	 */
	public static Object callStaticMethod(Class clazz,
			String methodName, Class[] paramterTypes, Object[] parameters) throws CompoundException {

		Object result = null;
		Method method = null;
		
		try {
			method = clazz.getMethod(methodName, paramterTypes);
		} catch (NoSuchMethodException nsme) {
			String msg = "ReflectionSupport.callStaticMethod() - " +
							"Failed to find a public method with the " +
							"given name.  " +
							"Detail: " +
							nsme.getMessage();
			logger.warn(msg);
			throw new CompoundException(msg);
		}
		
		// getMethod also returns public instance methods. Without this check, invoke with a null
		// target would fail on such a method instead of giving this clearer error.
		if (!Modifier.isStatic(method.getModifiers())) {
			String msg = "ReflectionSupport.callStaticMethod() - " +
							"Failed to find a public static method with the " +
							"given name.  " +
							"Method: " +
							clazz + "." + methodName;
			logger.warn(msg);
			throw new CompoundException(msg);
		}
		
		try {
			result = method.invoke(null, parameters);
		} catch (Throwable t) {
			String msg = "ReflectionSupport.callStaticMethod() - " +
							"Failed to invoke a public static method with the " +
							"given name.  " +
							"Method: " +
							clazz + "." + methodName;
			logger.warn(msg);
			throw new CompoundException(msg);
		}
		
		return result;
	}
	
	/**
	 * Calls the static valueOf(String) method of the class.
	 * 
	 * @param clazz
	 * 
	 * @param parameterValue
	 * 
	 * @return The returned value, if any.
	 */
	public static Object callStaticValueOfMethod(Class clazz,
			String parameterValue) throws CompoundException {
		// Unlike the valueOf branch of createTypedObject, this path rejects a non-static valueOf
		// before invoking it. Every failure still arrives as CompoundException without a cause.
		return callStaticMethod(clazz, "valueOf",
				new Class[]{String.class},
				new Object[]{parameterValue});
	}


}
