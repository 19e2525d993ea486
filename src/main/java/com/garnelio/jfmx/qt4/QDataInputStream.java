/*
 * Decodes what QDataOutputStream encodes, on top of a DataInputStream that does the raw primitive
 * reads. Each reader undoes the writer of the same name.
 */
package com.garnelio.jfmx.qt4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class QDataInputStream {
	private DataInputStream delegate;

	public QDataInputStream(InputStream in) {
		delegate = new DataInputStream(in);
	}

	public boolean readBoolean() throws IOException {
		return delegate.readBoolean();
	}

	public byte readByte() throws IOException {
		return delegate.readByte();
	}

	public short readShort() throws IOException {
		return delegate.readShort();
	}

	public int readInt() throws IOException {
		return delegate.readInt();
	}

	public long readLong() throws IOException {
		return delegate.readLong();
	}

	public double readDouble() throws IOException {
		return delegate.readDouble();
	}

	/**
	 * The prefix is the payload size in bytes, two per UTF-16 char.
	 */
	public String readChars() throws IOException {
		char[] chars = new char[readInt() / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = delegate.readChar();
		}
		return new String(chars);
	}

	/**
	 * The bit count, then eight flags per byte, least significant bit first.
	 */
	public boolean[] readBitArray() throws IOException {
		boolean[] ba = new boolean[readInt()];
		for (int j = 0; j < (ba.length + 7) / 8; j++) {
			int b = readByte();
			for (int i = 0; i < 8 && j * 8 + i < ba.length; ++i) {
				ba[j * 8 + i] = (b & (1 << i)) != 0;
			}
		}
		return ba;
	}

	public byte[] readByteArray() throws IOException {
		byte[] ba = new byte[readInt()];
		delegate.readFully(ba);
		return ba;
	}

	/**
	 * Undoes writeDateTime: the day count from 1 January 4713 BC, the milliseconds since local
	 * midnight, then the 0xFF byte. Both count local time, so the zone's offset at the result
	 * replaces the one at the reference.
	 */
	public Date readDateTime() throws IOException {
		int days = readInt();
		int msec = readInt();
		readByte();
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR, -4712);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_YEAR, 1);
		long ref = cal.getTimeInMillis();
		long time = ref + days * 86400000L + msec;
		TimeZone tz = cal.getTimeZone();
		return new Date(time + tz.getOffset(ref) - tz.getOffset(time));
	}

	/**
	 * Undoes writeQVariant for each type that it writes; a List comes back as a List of QVariant.
	 */
	public QVariant readQVariant() throws IOException {
		QVariant.Type type = QVariant.Type.valueOf(readInt());
		if (readBoolean()) {
			readInt();
			return new QVariant(type, null);
		}
		switch (type) {
			case Invalid:
				readInt();
				return new QVariant(type, null);
			case BitArray:
				return new QVariant(type, readBitArray());
			case ByteArray:
				return new QVariant(type, readByteArray());
			case Boolean:
				return new QVariant(type, readBoolean());
			case Double:
				return new QVariant(type, readDouble());
			case Int:
			case UInt:
				return new QVariant(type, readInt());
			case List:
				int n = readInt();
				List<QVariant> list = new ArrayList<QVariant>(n);
				for (int i = 0; i < n; i++) {
					list.add(readQVariant());
				}
				return new QVariant(type, list);
			case Long:
				return new QVariant(type, readLong());
			case String:
				return new QVariant(type, readChars());
			default:
				throw new IOException("unsupported type: " + type);
		}
	}
}
