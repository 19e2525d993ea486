/*
 * Encodes values as big-endian bytes in a length-prefixed layout, on top of a DataOutputStream
 * that does the raw primitive writes. Scalar writers pass straight through. Strings, arrays,
 * dates, lists, maps and QVariant values add length prefixes or marker bytes before their payload.
 * writeQVariant, writeList and writeMap reach each other through writeObject, so nested values are
 * written depth first into the same stream. flush and close are passed on to the wrapped stream.
 */
package com.garnelio.jfmx.qt4;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class QDataOutputStream {
	private DataOutputStream delegate;

	public QDataOutputStream(OutputStream out) {
		delegate = new DataOutputStream(out);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b,off,len);
	}

	public void write(byte[] b) throws IOException {
		delegate.write(b);
	}

	public void write(int b) throws IOException {
		delegate.write(b);
	}

	public void writeBoolean(boolean v) throws IOException {
		delegate.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		delegate.writeByte(v);
	}

	/**
	 * Writes a length prefix that counts one extra byte, then the low byte of each char, then a
	 * terminating zero; "abc" gives int 4, three bytes and a 0 byte.
	 */
	public void writeBytes(String s) throws IOException {
		delegate.writeInt(s.length()+1);
		delegate.writeBytes(s);
		delegate.writeByte(0);
	}

	public void writeChar(int v) throws IOException {
		delegate.writeChar(v);
	}

	/**
	 * The prefix is the payload size in bytes, two per UTF-16 char, so "ab" writes int 4 followed
	 * by four bytes.
	 */
	public void writeChars(String s) throws IOException {
		delegate.writeInt(s.length()*2);
		delegate.writeChars(s);
	}

	public void writeDouble(double v) throws IOException {
		delegate.writeDouble(v);
	}

	public void writeFloat(float v) throws IOException {
		delegate.writeFloat(v);
	}

	public void writeInt(int v) throws IOException {
		delegate.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		delegate.writeLong(v);
	}

	public void writeShort(int v) throws IOException {
		delegate.writeShort(v);
	}

	/**
	 * Writes the bit count, then packs the flags eight per byte, with element j*8+i in bit i
	 * (least significant first). Ten flags give int 10 and two bytes, and the upper six bits of
	 * the second byte stay zero.
	 */
	public void writeBitArray(boolean[] ba) throws IOException{
		writeInt(ba.length);
		for(int j=0;j<(ba.length+7)/8; j++){
			int b=0x0;
			for(int i=0;i<8;++i){
				int k=j*8+i;
				if(k<ba.length && ba[k]){
					b=b|(1<<i);
				}
			}
			writeByte(b);
		}
	}

	/**
	 * Length prefix, then the raw bytes one at a time.
	 */
	public void writeByteArray(byte[] ba) throws IOException {
		writeInt(ba.length);
		for(byte b : ba){
			writeByte(b);
		}
	}

	/**
	 * Writes the number of whole days between dt and a reference point. The reference is built
	 * from the same Calendar with only the year, month and day-of-year overwritten, so the time of
	 * day cancels out of the difference of the two local times. 86400*1000 is the number of
	 * milliseconds in a day.
	 */
	public void writeDate(Date dt) throws IOException {
		long msec=dt.getTime();
		Calendar cal=Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.YEAR,-4712);
		cal.set(Calendar.MONTH,0);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        writeInt((int)((local(msec)-local(cal.getTimeInMillis()))/(86400*1000)));
	}

	/**
	 * Writes the milliseconds since local midnight of dt, found by zeroing the hour, minute,
	 * second and millisecond of a copy in the default time zone; 01:00:00.500 gives 3600500.
	 */
	public void writeTime(Date dt) throws IOException {
		long msec=dt.getTime();
		Calendar cal=Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        writeInt((int)(local(msec)-local(cal.getTimeInMillis())));
	}

	/**
	 * The time on the default zone's clock, so that two times differ by the local time between
	 * them even where the zone's offset, such as summer time, changed in between.
	 */
	private static long local(long msec) {
		return msec+TimeZone.getDefault().getOffset(msec);
	}

	/**
	 * Composite layout: the day count, then the milliseconds of the day, then a fixed 0xFF byte,
	 * always in this order.
	 */
	public void writeDateTime(Date dt) throws IOException {
		writeDate(dt);
		writeTime(dt);
		writeByte(0xFF);
	}

	/**
	 * Size first, then each element through writeObject.
	 */
	public void writeList(List<?> list) throws IOException {
		writeInt(list.size());
        for(Object obj : list){
            writeObject(obj);
        }
	}

	/**
	 * Size first, then key and value alternately for each entry, in the map's iteration order.
	 */
	public void writeMap(Map<?,?> map) throws IOException {
		writeInt(map.size());
		for(Map.Entry<?,?> en : map.entrySet()){
			writeObject(en.getKey());
			writeObject(en.getValue());
		}
	}

	/**
	 * A null QVariant, or one without a type, writes only the byte 1. Otherwise the int type code
	 * comes first, then a null-flag byte: 1 followed by int 0 when the wrapped object is null,
	 * else 0 followed by the payload. Types not listed in the switch throw IOException after the
	 * code and the flag are already written.
	 */
	public void writeQVariant(QVariant var) throws IOException {
		if(var==null || var.getType()==null){
			writeByte(1);
		} else {
			writeInt(var.getType().code);
			if(var.getObject()==null){
				writeByte(1);
				writeInt(0);
				return ;
			}
			writeByte(0);
			// Int and UInt share a four-byte payload, and the numeric cases accept any Number and
			// convert it.
			switch(var.getType()){
				case Invalid:
					writeInt(0);//content len
					break;
				case BitArray:
					writeBitArray((boolean[])var.getObject());
					break;
				case ByteArray:
					writeByteArray((byte[])var.getObject());
					break;
				case Boolean:
					writeBoolean((Boolean)var.getObject());
					break;
				case Double:
					writeDouble(((Number)var.getObject()).doubleValue());
					break;
				case Int:
				case UInt:
					writeInt(((Number)var.getObject()).intValue());
					break;
				case List:
					writeList((List<?>)var.getObject());
					break;
				case Long:
					writeLong(((Number)var.getObject()).longValue());
					break;
				case String:
					writeChars((String)var.getObject());
					break;
				default:
					throw new IOException("unsuppoted type: "+var.getType());

			}	
		}
	}

	/**
	 * Chooses the encoder by the object's runtime class; null is written as a null QVariant. An
	 * object of any other class, such as a List or Map, writes nothing. No type tag is written, so
	 * the reader must know each element's type.
	 */
	private void writeObject(Object obj) throws IOException{
		Class<?> cls=obj==null?QVariant.class:obj.getClass();
		if(cls==boolean.class || cls==Boolean.class)writeBoolean((Boolean)obj);
		if(cls==byte.class || cls==Byte.class)writeByte((Byte)obj);
		if(cls==short.class || cls==Short.class)writeShort((Short)obj);
		if(cls==int.class || cls==Integer.class)writeInt((Integer)obj);
		if(cls==long.class || cls==Long.class)writeLong((Long)obj);
		if(cls==float.class || cls==Float.class)writeFloat((Float)obj);
		if(cls==double.class || cls==Double.class)writeDouble((Double)obj);
		if(cls==String.class)writeChars((String)obj);
		if(cls==Date.class)writeDateTime((Date)obj);
		if(cls==QVariant.class)writeQVariant((QVariant)obj);
	}

	public void close() throws IOException {
		delegate.close();
	}

	public void flush() throws IOException {
		delegate.flush();
	}

	/**
	 * Number of bytes written through this stream so far, as counted by the wrapped
	 * DataOutputStream.
	 */
	public final int size() {
		return delegate.size();
	}
}
