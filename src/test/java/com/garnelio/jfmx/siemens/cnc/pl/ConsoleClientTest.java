/*
 * Tests ConsoleClient against a ControlStub whose DDE relay (service 1) serves a temporary folder
 * holding mpf.dir with two empty part files. setUp gives each test a fresh stub and client, and
 * tearDown closes both. Advise data is collected by a listener into a synchronized list, and the
 * tests poll that list until the expected lines arrive.
 */
package com.garnelio.jfmx.siemens.cnc.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.jfmx.stubs.ControlStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ControlStub stub;
	private ConsoleClient client;
	private final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	private final DDEclient.AdviseListener listener = new DDEclient.AdviseListener() {
		@Override
		public void receiveAdvise(String s) {
			got.add(s);
		}
	};

	@Before
	public void setUp() throws IOException {
		new File(tmp.getRoot(), "mpf.dir").mkdir();
		new File(tmp.getRoot(), "mpf.dir/PART1.MPF").createNewFile();
		new File(tmp.getRoot(), "mpf.dir/PART2.MPF").createNewFile();
		// The folder comes first, then three ports of "0", so each of the three services binds a
		// free loopback port.
		stub = ControlStub.start(tmp.getRoot().getPath(), "0", "0", "0");
		// Port 1 is the DDE relay, which speaks the line protocol that ConsoleClient uses.
		client = new ConsoleClient("127.0.0.1", stub.port(1));
	}

	@After
	public void tearDown() throws IOException {
		client.destroy();
		stub.close();
	}

	@Test
	public void exampleProgramPrintsEachListedFile() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			ConsoleClient.main(new String[] { "127.0.0.1", String.valueOf(stub.port(1)) });
		} finally {
			System.setOut(stdout);
		}
		// ControlStub.log also prints every relay request as a "dde ..." line on System.out, so
		// those lines are stripped to leave only what main printed.
		String out = printed.toString().replaceAll("(?m)^dde .*\\n", ""); // the stand-in's log
		assertEquals("true\nRecv:\\mpf.dir\\PART1.MPF\nRecv:\\mpf.dir\\PART2.MPF\n", out);
	}

	@Test
	public void adviseReachesListenerUntilStopped() throws InterruptedException {
		assertTrue(client.ddeConnect("dhserver", "result"));
		assertTrue(client.ddeAdviseStart("dir", listener, 1000));
		// DdeRelay accepts a repeated ADVSTART by adding to a set, so this refusal can only come
		// from the client.
		assertFalse(client.ddeAdviseStart("dir", listener, 1000));
		assertEquals("Already Started", client.getLastError());
		assertTrue(client.ddeExecute("list dir \\mpf.dir", 1000));
		// The loop polls at most 50 times at 20 ms, which is about one second, for the two advised
		// lines.
		for (int i = 0; i < 50 && got.size() < 2; i++)
			Thread.sleep(20);
		// "list dir \mpf.dir" makes dhserver give one "dir \mpf.dir\NAME" line per sorted entry.
		// DdeRelay sends each line as ADVISE because "dir" is advised, and the listener receives
		// only the part after the item.
		assertEquals(Arrays.asList("\\mpf.dir\\PART1.MPF", "\\mpf.dir\\PART2.MPF"), got);
		assertTrue(client.ddeAdviseStop("dir", 1000));
		assertTrue(client.ddeExecute("list dir \\mpf.dir", 1000));
		// After ADVSTOP the relay no longer advises "dir", so the wait only gives any stray line
		// time to arrive before checking the count is still 2.
		Thread.sleep(200);
		assertEquals(2, got.size());
	}

	@Test
	public void closedSocketIsReopenedAndItsAdviseStartsAgain() throws Exception {
		assertTrue(client.ddeConnect("dhserver", "result"));
		assertTrue(client.ddeAdviseStart("dir", listener, 1000));
		stub.dropClients();
		Thread.sleep(200); // the reader meets the end of the stream
		long start = System.currentTimeMillis();
		// A new DdeRelay starts with no conversation, so the advise and execute below pass only if
		// the client reopens its socket and connects again.
		assertTrue(client.getLastError(), client.ddeAdviseStart("dir", listener, 1000));
		assertTrue(client.ddeExecute("list dir \\mpf.dir", 1000));
		assertTrue(System.currentTimeMillis() - start < 5000);
		for (int i = 0; i < 50 && got.size() < 2; i++)
			Thread.sleep(20);
		assertEquals(2, got.size());
	}

	@Test
	public void ddeClientCommands() {
		assertNull(client.ddeQueryConnectionInfo());
		// checkConversation knows only three service/topic pairs, so this pair is refused with
		// code 5.
		assertFalse(client.ddeConnect("ncdde", "other"));
		assertEquals("No such conversation ncdde other (code: 5)", client.getLastError());
		assertFalse(client.isConnected());
		assertTrue(client.ddeConnect("ncdde", "ncu840d"));
		assertArrayEquals(new String[] { "ncdde", "ncu840d" }, client.ddeQueryConnectionInfo());
		byte[] data = "12|34xx".getBytes();
		// The array item expands to byte[1] and byte[2], and the poke needs exactly two values.
		// The length of 5 limits the data to "12|34", which the request below confirms.
		assertTrue(client.ddePoke("/plc/memory/byte[1,#2](|)", data, 5, 1000));
		assertTrue(client.ddePoke("/Channel/Name(|)", "Wörk piece", 1000));
		assertTrue(client.ddeRequest("/plc/memory/byte[2](|)|/Channel/Name(|)", 1000));
		// Both joined items answer in one '|'-separated reply, and the ö passes through the
		// relay's iso8859-1 lines.
		assertEquals("34|Wörk piece", new String(client.Data()));
		assertEquals(client.Data().length, client.DataSize());
		assertTrue(client.ddeExecute("PI_START(/NC/,1,_N_SELECT)", 1000));
		assertFalse(client.ddeRequest("/plc/memory/byte[9](|)", 1000));
		assertEquals("Item not found /plc/memory/byte[9] (code: 4)", client.getLastError());
		// Variables live in the stub, not in the connection, so the poked name survives the client
		// being destroyed and asked again.
		client.destroy();
		assertTrue(client.ddeRequest("/Channel/Name(|)", 1000));
		assertEquals("Wörk piece", new String(client.Data()));
	}
}
