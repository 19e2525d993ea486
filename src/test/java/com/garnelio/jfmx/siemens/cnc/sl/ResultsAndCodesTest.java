/*
 * Checks the toString of generic and read results, NodeInfo's conversion of second timestamps to
 * dates, and the lookups by code of the sl enums and QVariant.Type. It also checks masking with
 * the priority and alarm-state flag constants.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.jfmx.qt4.QVariant;

import java.util.TimeZone;

import org.junit.Test;

public class ResultsAndCodesTest {

	@Test
	public void genericResultPrintsErrorOrTypedValue() {
		SlCapGenericResult<String> failed = new SlCapGenericResult<String>(new SlCapError(4, "Unknown"));
		assertFalse(failed.isValid());
		// A failed result prints its error as the message followed by the code.
		assertEquals("Unknown (code: 4)", failed.toString());
		assertTrue(new SlCapGenericResult<String>(new SlCapError(0, "none")).isValid());
		// A valid result that holds no value prints "null".
		assertEquals("null", new SlCapGenericResult<String>(new SlCapError(0, "none")).toString());
		assertEquals("QVariant<class java.lang.Integer>:7",
				new SlCapReadResult(new QVariant(QVariant.Type.Int, 7)).toString());
		// A QVariant with a null value prints "?" in place of its class.
		assertEquals("QVariant<?>:null", new SlCapReadResult(new QVariant(QVariant.Type.Int, null)).toString());
		assertEquals("class [Ljava.lang.Long;:[1, 2]",
				new SlCapGenericResult<Long[]>(new Long[] { 1L, 2L }).toString());
	}

	@Test
	public void nodeInfoDatesAreSecondsWithoutOverflow() {
		NodeInfo ni = new NodeInfo();
		ni.setPath("/NC/A.MPF");
		ni.setRealPath("/r/A.MPF");
		ni.setSize(12);
		ni.setLastWriteTimestamp(2000000000);
		// 2000000000 s times 1000 is 2e12 ms, which is beyond the int range (about 2.1e9), so the
		// conversion must be done in long.
		assertEquals(2000000000000L, ni.getLastWriteDate().getTime());
		TimeZone zone = TimeZone.getDefault();
		try {
			// The default zone is pinned to UTC so the printed date is fixed, and the finally
			// block restores it for the other tests.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertEquals("/NC/A.MPF [/r/A.MPF 12B 2033-05-18T03:33:20.000UTC]", ni.toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void lookupsByCodeAndFlags() {
		assertEquals(SlQMdAcc.CH_GUD, SlQMdAcc.valueOf(0x0b, 0));
		assertEquals(SlQMdAcc.NC_SGUD, SlQMdAcc.valueOf(0x0c, 1));
		// A code of -1 maps to LAST, and a code with no constant, such as 5, gives null.
		assertEquals(SlQMdAcc.LAST, SlQMdAcc.valueOf(-1, 0));
		assertNull(SlQMdAcc.valueOf(5, 0));
		assertTrue(SlQMdAcc.AX_SEA.isUnitDependent());
		assertTrue(SlQMdAcc.CH_LUD.isChannelDependent());
		assertFalse(SlQMdAcc.NC_GUD.isUnitDependent());
		assertEquals(SlQMdDrvObjType.IO_COMP, SlQMdDrvObjType.valueOf(7));
		assertNull(SlQMdDrvObjType.valueOf(6));
		assertEquals(SlQMdSnxAction.ALLCU_PREPARE, SlQMdSnxAction.valueOf(7));
		assertNull(SlQMdSnxAction.valueOf(0));
		assertEquals(QVariant.Type.BitArray, QVariant.Type.valueOf(13));
		assertNull(QVariant.Type.valueOf(5));
		assertEquals(0, SlCapFlags.DEFAULT_PRIORITY & SlCapFlags.PRIORITY_MASK);
		// Masking with PRIORITY_MASK drops TOGETHER and keeps only the priority bits.
		assertEquals(SlCapFlags.HIGH_PRIORITY, (SlCapFlags.HIGH_PRIORITY | SlCapFlags.TOGETHER) & SlCapFlags.PRIORITY_MASK);
		assertEquals(SlAeAlarmStateEnum.STATE_ACTIVE, (SlAeAlarmStateEnum.STATE_ACTIVE | SlAeAlarmStateEnum.CHANGE_ACKED) & SlAeAlarmStateEnum.STATE_ACTIVE);
	}
}
