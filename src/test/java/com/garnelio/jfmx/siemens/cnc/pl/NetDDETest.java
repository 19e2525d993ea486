/*
 * Tests NetDDE against ControlStub's NetDDE port (service 2). It covers echo, the conversation
 * commands and their error codes, replay of the connect after the stub drops its sockets, and
 * fetching and deleting the server's request log. Each test gets a fresh stub and client.
 */
package com.garnelio.jfmx.siemens.cnc.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.jfmx.stubs.ControlStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetDDETest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ControlStub stub;
	private NetDDE client;

	@Before
	public void setUp() throws IOException {
		stub = ControlStub.start(tmp.getRoot().getPath(), "0", "0", "0");
		client = new NetDDE("127.0.0.1", stub.port(2));
	}

	@After
	public void tearDown() throws IOException {
		client.destroy();
		stub.close();
	}

	@Test
	public void conversationCommands() {
		assertTrue(client.echo("hello"));
		assertEquals("hello", new String(client.Data()));
		assertNull(client.ddeQueryConnectionInfo());
		// Without ddeConnect there is no conversation, so the poke fails with code 5.
		assertFalse(client.ddePoke("/plc/memory/byte[1]", "5", 1000));
		assertEquals("No conversation (code: 5)", client.getLastError());
		assertFalse(client.ddeConnect("ncdde", "other"));
		assertEquals("No such conversation ncdde other (code: 5)", client.getLastError());
		assertTrue(client.ddeConnect("ncdde", "ncu840d"));
		assertArrayEquals(new String[] { "ncdde", "ncu840d" }, client.ddeQueryConnectionInfo());
		assertTrue(client.ddePoke("/plc/memory/byte[1]", "5", 1000));
		// With a length of 4 only "|6|7" is sent. ControlStub.ddePoke drops one leading '|', so
		// byte[2] gets 6 and byte[3] gets 7, matching the two names of the array item.
		assertTrue(client.ddePoke("/plc/memory/byte[2,#2]", "|6|7xx".getBytes(), 4, 1000));
		// byte[1,#3] reads byte[1] to byte[3] and joins them as "5|6|7", which is 5 bytes.
		assertTrue(client.ddeRequest("/plc/memory/byte[1,#3]", 1000));
		assertEquals("5|6|7", new String(client.Data()));
		assertEquals(5, client.DataSize());
		assertTrue(client.ddeExecute("PI_START(/NC/,1,_N_SELECT)", 1000));
		assertFalse(client.ddeRequest("/plc/memory/byte[9]", 1000));
		assertEquals("Item not found /plc/memory/byte[9] (code: 4)", client.getLastError());
		assertTrue(client.ddeDisconnect());
		assertFalse(client.ddeRequest("/plc/memory/byte[1]", 1000));
	}

	@Test
	public void connectReplayedAfterDroppedSocket() throws IOException {
		assertTrue(client.ddeConnect("ncdde", "ncu840d"));
		stub.dropClients();
		// The first poke after the drop fails on the closed socket. The next one succeeds on a new
		// socket with the connect replayed, and the value 8 stays in the stub's variables.
		assertFalse(client.ddePoke("/plc/memory/byte[1]", "8", 1000));
		assertTrue(client.ddePoke("/plc/memory/byte[1]", "8", 1000));
		assertTrue(client.ddeRequest("/plc/memory/byte[1]", 1000));
		assertEquals("8", new String(client.Data()));
	}

	@Test
	public void serverLogFetchedAndDeleted() throws IOException {
		StringBuilder longText = new StringBuilder();
		// The text holds 150 words "echoN ", which is 60 + 630 + 400 = 1090 characters.
		for (int i = 0; i < 150; i++)
			longText.append("echo").append(i).append(' ');
		assertTrue(client.echo(longText.toString()));
		assertTrue(client.ddeConnect("ncdde", "ncu840d"));
		File log = tmp.newFile("server.log");
		assertTrue(client.getLastError(), client.getServerLog(log.getPath(), 2000));
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("netdde 0 " + longText + "\n"));
		// The log ends with the connect and the GETLOG of this fetch.
		assertTrue(text.endsWith("netdde 1 ncdde\nnetdde GETLOG\n"));
		assertTrue(client.deleteServerLog(2000));
		assertTrue(client.getServerLog(log.getPath(), 2000));
		// After the delete, the next fetch finds only its own GETLOG line.
		assertEquals("netdde GETLOG\n", new String(Files.readAllBytes(log.toPath())));
	}
}
