/*
 * Runs PlCapClient against a ControlStub started in a temporary folder with two alarms, connecting
 * through stub.port(1) before each test and closing client and stub after it. The tests write PLC
 * addresses of several kinds and types and read them back in one batch, check an unknown
 * variable's error, start a PI, compare alarms and their CRC with an SlHMIClient on stub.port(0),
 * reconnect many times, and check how evalDDEVar maps PLC addresses to item paths.
 */
package com.garnelio.jfmx.siemens.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteResult;
import com.garnelio.jfmx.stubs.ControlStub;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlCapClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ControlStub stub;
	private PlCapClient client;

	@Before
	public void setUp() throws IOException {
		// alarmsAndTheirCrc expects these two alarms back in this order, with ids 700001 and
		// 700002, texts "Door open" and "Low oil", and clearInfo 5 and 0.
		stub = ControlStub.start(tmp.getRoot().getPath(), "0", "0", "0",
				"--alarm", "700001:1:5:: Door open", "--alarm", "700002:3:0:Low oil");
		// stub.port(1) is the port this client uses; the HMI client in alarmsAndTheirCrc uses
		// stub.port(0).
		client = new PlCapClient("127.0.0.1", stub.port(1));
		client.connect();
	}

	@After
	public void tearDown() throws IOException {
		client.disconnect();
		stub.close();
	}

	private static QVariant i(int v) {
		return new QVariant(QVariant.Type.Int, v);
	}

	@Test
	public void plcVariablesWrittenAndReadBack() throws IOException {
		// Each single write returns a result that must be valid: a word, a memory bit, a REAL
		// double and, below, a three-byte array given as a List.
		assertTrue(client.write("DB10.DBW4", i(300)).isValid());
		assertTrue(client.write("M10.3", new QVariant(QVariant.Type.Boolean, true)).isValid());
		assertTrue(client.write("DB10.DBD8:REAL", new QVariant(QVariant.Type.Double, 1.5)).isValid());
		assertTrue(client.write("DB10.DBB20:BYTE[3]",
				new QVariant(QVariant.Type.List, Arrays.asList(i(1), i(2), i(3)))).isValid());
		List<Map.Entry<String, QVariant>> batch = Arrays.<Map.Entry<String, QVariant>>asList(
				new SimpleEntry<String, QVariant>("MB12", i(7)),
				new SimpleEntry<String, QVariant>("/Channel/Name", new QVariant("part")));
		for (SlCapWriteResult r : client.write(batch))
			assertTrue(r.isValid());

		// One batch read whose results come back in request order; DB10.DBB21 was never written
		// itself but is the second byte of the array written at DB10.DBB20, so it reads 2.
		List<SlCapReadResult> read = client.read(Arrays.asList("DB10.DBW4", "M10.3", "DB10.DBD8:REAL",
				"DB10.DBB20:BYTE[3]", "DB10.DBB21", "MB12", "/Channel/Name"));
		assertEquals(300, read.get(0).getValue().getObject());
		assertEquals(true, read.get(1).getValue().getObject());
		assertEquals(1.5, read.get(2).getValue().getObject());
		List<?> array = (List<?>) read.get(3).getValue().getObject();
		// The elements print through QVariant.toString, which is String.valueOf of each value,
		// giving "[1, 2, 3]".
		assertEquals("[1, 2, 3]", array.toString());
		assertEquals(2, read.get(4).getValue().getObject());
		assertEquals(7, read.get(5).getValue().getObject());
		assertEquals("part", read.get(6).getValue().getObject());

		// An undefined data block gives an invalid result whose message names the item path, word
		// offset 0 mapping to index 0 as in the cases of ddeItemPathsFromPlcAddresses.
		SlCapReadResult unknown = client.read("DB99.DBW0");
		assertFalse(unknown.isValid());
		assertEquals(ControlStub.E_UNKNOWN_VARIABLE, unknown.getError().getCode());
		assertEquals("Item not found /plc/datablock/word[c99,0]", unknown.getError().getMessage());
	}

	@Test
	public void piStartIsExecuted() throws IOException {
		assertTrue(client.piStart("/NC/_N_SELECT", "1", "PART1.MPF").isValid());
	}

	@Test
	public void alarmsAndTheirCrc() throws IOException {
		List<SlAlarmInfo> alarms = client.getAlarms();
		assertEquals(2, alarms.size());
		assertEquals(Arrays.asList(700001, "Door open", 5), Arrays.asList(alarms.get(0).getId(),
				alarms.get(0).getText(), alarms.get(0).getClearInfo()));
		assertEquals(Arrays.asList(700002, "Low oil", 0), Arrays.asList(alarms.get(1).getId(),
				alarms.get(1).getText(), alarms.get(1).getClearInfo()));
		// The stub stamps alarms near the time of the request, so the timestamp must be within one
		// minute of now.
		assertTrue(Math.abs(alarms.get(1).getTimestamp().getTime() - System.currentTimeMillis()) < 60000);
		// The HMI client on stub.port(0) and this client on stub.port(1) must report the same CRC
		// for the same two alarms.
		SlHMIClient hmi = new SlHMIClient("127.0.0.1", stub.port(0));
		hmi.connect();
		assertEquals(hmi.getAlarmsCRC(), client.getAlarmsCRC());
		hmi.disconnect();
	}

	/**
	 * A reply that no reader takes waits ConsoleClient's 10 s, past this test's timeout.
	 */
	@Test(timeout = 8000)
	public void connection() throws IOException {
		assertTrue(client.isConnected());
		assertTrue(client.checkConnection());
		try {
			client.connect();
			throw new AssertionError("a second connect was taken");
		} catch (IOException e) {
			assertEquals("Already bind", e.getMessage());
		}
		// each new socket's reader must not be stopped by the reader of the one before
		for (int n = 0; n < 40; n++) {
			client.disconnect();
			assertFalse(client.isConnected());
			// Once disconnected, the check must fail and the client stay disconnected until
			// connect is called again.
			assertFalse(client.checkConnection());
			client.connect("127.0.0.1", stub.port(1));
			// Forty rounds give a reader left from an earlier socket many chances to take a reply;
			// a valid write shows the reply reached the current socket.
			assertTrue(client.write("MB1", i(n)).isValid());
		}
	}

	@Test
	public void ddeItemPathsFromPlcAddresses() {
		String[][] cases = {
			{ "DB10.DBW4", "/plc/datablock/word[c10,2]" },
			{ "DB10.DBX3.1", "/plc/datablock/bit[c10,3.1]" },
			{ "DB10.DBD8:REAL", "/plc/datablock/float[c10,2]" },
			{ "DB10.DBD8", "/plc/datablock/doubleword[c10,2]" },
			{ "DB10.DBB20:BYTE[3]", "/plc/datablock/byte[c10,20,#3]" },
			{ "M10.3", "/plc/memory/bit[10.3]" },
			{ "A1.0", "/plc/output/bit[1.0]" },
			{ "QB2", "/plc/output/byte[2]" },
			{ "EW4", "/plc/input/word[2]" },
			{ "IB1", "/plc/input/byte[1]" },
			{ "T5", "/plc/s7timer/bit[5]" },
			{ "C3", "/plc/s7counter/bit[3]" },
			{ "ZB3", "/plc/s7counter/byte[3]" },
			{ "/Channel/R[u1,1,#3]", "/Channel/R[u1,1,#3]" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], PlCapClient.evalDDEVar(c[0]).name);
		// The ":REAL" suffix turns a doubleword into float and sets plcType to 'R'; "#3" in a kept
		// path sets array to 3.
		assertEquals('R', PlCapClient.evalDDEVar("DB10.DBD8:REAL").plcType);
		assertEquals(3, PlCapClient.evalDDEVar("/Channel/R[u1,1,#3]").array);
		// An empty address or one with only a suffix gives null rather than an exception.
		assertNull(PlCapClient.evalDDEVar(""));
		assertNull(PlCapClient.evalDDEVar(":x"));
		// An offset not divisible by the item size is rejected: 3 is odd for a word, 6 and 2 are
		// not multiples of 4 for doublewords.
		for (String unaligned : new String[] { "DB10.DBW3", "MD6", "DB1.DBD2:REAL" }) {
			try {
				PlCapClient.evalDDEVar(unaligned);
				throw new AssertionError(unaligned + " was taken");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("Invalid address:"));
			}
		}
	}
}
