/*
 * Checks that QDataOutputStream and the two readers agree on every format, using one in-memory
 * buffer per test: a test writes through out into buf, then in() opens a reader over the bytes
 * written so far. It covers each QVariant type with nested lists and a null value, date-times
 * written and read under several default time zones, and the field order of alarm and external
 * program records.
 */
package com.garnelio.jfmx.qt4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnelio.jfmx.siemens.cnc.sl.ExternProgramInfo;
import com.garnelio.jfmx.siemens.cnc.sl.ExternTypeEnum;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class QDataStreamTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty buffer and its
	 * own writer.
	 */
	private ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private QDataOutputStream out = new QDataOutputStream(buf);

	/**
	 * toByteArray copies the buffer, so bytes written after this call are not seen by the returned
	 * reader.
	 */
	private QDataInputStream in() {
		return new QDataInputStream(new ByteArrayInputStream(buf.toByteArray()));
	}

	@Test
	public void qvariantsOfEachTypeReadBackEqual() throws IOException {
		// values[i] pairs with types[i]; Int and UInt both carry an Integer, and the ten flags of
		// the bit array spill into a second byte, so the partly used last byte is read back too.
		Object[] values = { true, 42, 7, 1L << 40, 2.5, "Ünïcode", new byte[] { 1, -2, 3 },
				new boolean[] { true, false, true, true, false, false, false, false, true, false } };
		QVariant.Type[] types = { QVariant.Type.Boolean, QVariant.Type.Int, QVariant.Type.UInt,
				QVariant.Type.Long, QVariant.Type.Double, QVariant.Type.String,
				QVariant.Type.ByteArray, QVariant.Type.BitArray };
		for (int i = 0; i < values.length; i++)
			out.writeQVariant(new QVariant(types[i], values[i]));
		out.writeQVariant(new QVariant(QVariant.Type.List,
				Arrays.asList(new QVariant(QVariant.Type.Int, 1), new QVariant("two"))));
		// A non-Invalid type with a null object must come back through readQVariant's null-flag
		// branch, which reads one more int and skips the payload.
		out.writeQVariant(new QVariant(QVariant.Type.Int, null));
		QDataInputStream in = in();
		for (int i = 0; i < values.length; i++) {
			QVariant v = in.readQVariant();
			assertEquals(types[i], v.getType());
			// Wrapping both sides in one-element arrays lets assertArrayEquals compare the byte[]
			// and boolean[] values by content and the boxed values by equals.
			assertArrayEquals(new Object[] { values[i] }, new Object[] { v.getObject() });
		}
		// A List reads back as a List of QVariant, so the first element is unwrapped with
		// getObject and the second printed through QVariant.toString.
		List<?> list = (List<?>) in.readQVariant().getObject();
		assertEquals(2, list.size());
		assertEquals(1, ((QVariant) list.get(0)).getObject());
		assertEquals("two", list.get(1).toString());
		QVariant nullInt = in.readQVariant();
		assertEquals(QVariant.Type.Int, nullInt.getType());
		assertNull(nullInt.getObject());
	}

	@Test
	public void dateTimeReadsBackEqualInAnyZone() throws IOException {
		// The default zone is global state; it is saved here and restored in the finally block, so
		// a failing assertion cannot leave another zone for later tests.
		TimeZone zone = TimeZone.getDefault();
		// the last is 2024-03-31 12:00 in Berlin, on the day its summer time begins
		Date[] dates = { new Date(0), new Date(1_700_000_123_456L), new Date(1_720_000_000_007L),
				new Date(1_711_879_200_000L) };
		try {
			for (String id : new String[] { "UTC", "America/New_York", "Asia/Tokyo", "Europe/Berlin" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// Cleared for each zone, so the reader sees only that zone's dates; after the loop
				// buf holds what was written in the last zone.
				buf.reset();
				for (Date d : dates)
					out.writeDateTime(d);
				QDataInputStream in = in();
				for (Date d : dates)
					assertEquals(id, d, in.readDateTime());
			}
			// the local day and time of the last date, as written in Berlin, the last zone
			DataInputStream raw = new DataInputStream(new ByteArrayInputStream(buf.toByteArray(), 27, 8));
			// Each writeDateTime record is 9 bytes, two ints and the trailing byte readDateTime
			// skips, so the fourth record starts at 3 × 9 = 27 and its two ints fill the 8 bytes
			// the stream above is cut to.
			assertEquals(2460401, raw.readInt()); // the Julian day of 2024-03-31
			// Milliseconds since local midnight: 12 hours × 3,600,000 ms.
			assertEquals(12 * 3600000, raw.readInt());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void slDataInputStreamReadsRecordsFieldByField() throws IOException {
		// An alarm record, a program record, then the start of a second program record, written
		// field by field in the order SlDataInputStream reads them.
		Date time = new Date(1_600_000_000_000L);
		out.writeInt(700001);
		out.writeInt(3);
		out.writeDateTime(time);
		out.writeShort(1);
		out.writeShort(2);
		out.writeInt(5);
		out.writeChars("Door open");
		out.writeInt(2);
		out.writeChars("left");
		out.writeChars("front");
		// Type byte 1 must read back as EXTMOD_PROGRAM, as asserted below.
		out.writeByte(1);
		out.writeChars("NCU1");
		out.writeInt(2);
		out.writeInt(3);
		out.writeChars("/real/A.MPF");
		out.writeChars("/NC/A.MPF");
		out.writeInt(50);
		// Type byte 2 starts the third record, which readProgramInfo must reject.
		out.writeByte(2);
		SlDataInputStream in = new SlDataInputStream(new ByteArrayInputStream(buf.toByteArray()));
		SlAlarmInfo al = in.readAlarmInfo();
		assertEquals(Arrays.asList(700001, 3, time, (short) 1, (short) 2, 5, "Door open"),
				Arrays.asList(al.getId(), al.getState(), al.getTimestamp(), al.getQuality(),
						al.getCategory(), al.getClearInfo(), al.getText()));
		assertEquals(Arrays.asList("left", "front"), al.getParams());
		ExternProgramInfo pi = in.readProgramInfo();
		assertEquals("/NC/A.MPF [/real/A.MPF EXTMOD_PROGRAM NCU1 ch2 lv3 50%]", pi.toString());
		assertEquals(ExternTypeEnum.EXTMOD_PROGRAM, pi.getType());
		// The return in the catch ends the test once the expected message is seen; getting past
		// the try means the unknown type was accepted.
		try {
			in.readProgramInfo();
		} catch (IOException e) {
			assertEquals("Invalid external program type: 2", e.getMessage());
			return;
		}
		throw new AssertionError("an unknown type was read");
	}
}
