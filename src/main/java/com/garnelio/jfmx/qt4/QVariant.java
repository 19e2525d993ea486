package com.garnelio.jfmx.qt4;

/**
 * A value tagged with its Qt type, as QDataOutputStream writes it and QDataInputStream reads it.
 */
public class QVariant {

	/**
	 * The Qt types in use; code holds Qt's type id, which goes on the wire.
	 */
	public static enum Type {
		Invalid(0), Boolean(1), Int(2), UInt(3), Long(4), Double(6), List(9), String(10),
		ByteArray(12), BitArray(13);

		public int code;

		private Type(int code) {
			this.code = code;
		}

		/**
		 * Linear lookup by code; returns null for an unknown code.
		 */
		public static Type valueOf(int code) {
			for (Type e : values()) {
				if (e.code == code) {
					return e;
				}
			}
			return null;
		}
	}

	private Type type;

	private Object object;

	public QVariant(Type type, Object object) {
		this.type = type;
		this.object = object;
	}

	public QVariant(String value) {
		this(Type.String, value);
	}

	public Type getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
