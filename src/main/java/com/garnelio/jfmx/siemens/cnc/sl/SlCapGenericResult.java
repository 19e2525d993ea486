/*
 * Carries either a value or an SlCapError, and each constructor sets just one of the two.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

import com.garnelio.jfmx.qt4.QVariant;

import java.util.Arrays;

/**
 * Wrapper class that allows to pass the returned value or eventually an error

 * @param <T> The resulting value type
 */
public class SlCapGenericResult<T> {

	private SlCapError error;
	
	private T value;


	public SlCapGenericResult(T value) {
		this.value = value;
	}

	public SlCapGenericResult(SlCapError error) {
		this.error = error;
	}

	public SlCapError getError() {
		return error;
	}

	public T getValue() {
		return value;
	}
	
	/**
	 * An error whose code is 0 still counts as valid, even though the value is then null.
	 */
	public boolean isValid() {
		return (this.error == null) || (this.error.getCode() == 0);
	}
	
	@Override
	public String toString() {
		if (!isValid()) {
			return error.toString();
		}
		
		if (value == null) {
			return "null";
		}
		
		StringBuffer buf = new StringBuffer();
		// For a QVariant, the prefix names the class of the wrapped object, or "?" when it holds
		// null.
		if (value instanceof QVariant) {
			Object inner = ((QVariant) value).getObject();
			buf.append("QVariant<");
			buf.append(inner == null ? "?" : inner.getClass());
			buf.append(">:");
		} else {
			buf.append(value.getClass() + ":");
		}
		// Only arrays of reference types pass this check; an int[] cannot be cast to Object[], so
		// it falls through to plain append.
		if (value.getClass().isArray() &&
				Object.class.isAssignableFrom(value.getClass().getComponentType())) {
			buf.append(Arrays.toString((Object[]) value));
		} else {
			buf.append(value);
		}
		
		return buf.toString();
	}
}
