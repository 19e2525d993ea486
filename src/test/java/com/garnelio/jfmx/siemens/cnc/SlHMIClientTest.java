/*
 * Runs SlHMIClient against a ControlStub rooted in a temporary folder that holds one part program,
 * two alarms (the first with one parameter) and one external call entry, connecting through
 * stub.port(0) before each test. The tests cover the console main loop, variable writes and reads
 * with explicit timeouts, PI start, alarms and their CRC, connection state, file and folder
 * operations, path and drive queries, and external program handling. Queries return a result that
 * is either valid with a value or carries an error whose code is compared with ControlStub's
 * constants, while file operations return null on success and the error otherwise.
 */
package com.garnelio.jfmx.siemens.cnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.sl.ExtModCallEnum;
import com.garnelio.jfmx.siemens.cnc.sl.ExternProgramInfo;
import com.garnelio.jfmx.siemens.cnc.sl.ExternTypeEnum;
import com.garnelio.jfmx.siemens.cnc.sl.NodeInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadSpec;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteSpec;
import com.garnelio.jfmx.stubs.ControlStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SlHMIClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private ControlStub stub;
	private SlHMIClient client;

	@Before
	public void setUp() throws IOException {
		root = tmp.getRoot();
		new File(root, "NC/MPF.DIR").mkdirs();
		// "G01 X10\n" is 8 bytes, the size fileOperations later expects of the files copied or
		// moved from PART1.MPF.
		Files.write(new File(root, "NC/MPF.DIR/PART1.MPF").toPath(), "G01 X10\n".getBytes());
		// alarmsAndTheirCrc expects the text "Door open" with params ["left"] from the first
		// alarm, and externalPrograms finds the call entry at getExtcallInfo(1, 2) but not at (1,
		// 3).
		stub = ControlStub.start(root.getPath(), "0", "0", "0", "--alarm", "700001:1:5:Door open|left",
				"--alarm", "700002:3:0:Low oil", "--extcall", "1:2:/NC/MPF.DIR/PART1.MPF");
		client = new SlHMIClient("127.0.0.1", stub.port(0));
		client.connect();
	}

	@After
	public void tearDown() throws IOException {
		client.disconnect();
		stub.close();
	}

	@Test
	public void consolePrintsInstallDirAndReadResults() throws Exception {
		// R[1] holds 7 before the console runs; R[2] stays unset so the console prints an error
		// for it.
		client.write("/Channel/R[1]", new QVariant(QVariant.Type.Int, 7));
		// System.in and System.out are global; the originals are restored in finally so later
		// tests read and print normally.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// One line naming two variables separated by "|", then an empty line; the expected
			// output shows a check:true line before and after the printed results.
			System.setIn(new ByteArrayInputStream("/Channel/R[1]|/Channel/R[2]\n\n".getBytes()));
			System.setOut(new PrintStream(printed, true));
			SlHMIClient.main(new String[] { "127.0.0.1", String.valueOf(stub.port(0)) });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		// (?m) makes ^ match at every line start, so each whole line beginning "hmi " is removed
		// with its newline before matching.
		String out = printed.toString().replaceAll("(?m)^hmi .*\n", ""); // the stand-in's log
		// The install directory prints as its value's class, a colon, then the value.
		assertTrue(out, out.contains("class java.lang.String:" + root.getPath() + "\n"));
		// Results print as a list: a value as QVariant<class>:value, an error in SlCapError's
		// "message (code: N)" form, here code 4.
		assertTrue(out, out.contains("check:true\n[QVariant<class java.lang.Integer>:7, "
				+ "Unknown variable /Channel/R[2] (code: 4)]\ncheck:true\n"));
	}

	@Test
	public void variablesWrittenReadBackAndUnknownGivesError() throws IOException {
		List<Map.Entry<String, QVariant>> entries = Arrays.<Map.Entry<String, QVariant>>asList(
				new SimpleEntry<String, QVariant>("/Channel/R[1]", new QVariant(QVariant.Type.Double, 1.5)),
				new SimpleEntry<String, QVariant>("/Channel/Name", new QVariant("part")));
		for (SlCapWriteResult r : client.write(entries))
			assertTrue(r.isValid());
		// A Long written with an explicit 500 ms timeout must read back as 9L, a Long, not an
		// Integer.
		assertTrue(client.write(new SlCapWriteSpec("/Channel/R[2]", new QVariant(QVariant.Type.Long, 9L), 0), 500).isValid());
		// R[9] was never written, so only the third result is an error; errors are per item and
		// the first two still carry values.
		List<SlCapReadResult> read = client.read(Arrays.asList(new SlCapReadSpec("/Channel/R[1]", 0),
				new SlCapReadSpec("/Channel/Name", 0), new SlCapReadSpec("/Channel/R[9]", 0)), 1000);
		assertEquals(1.5, read.get(0).getValue().getObject());
		assertEquals("part", read.get(1).getValue().getObject());
		assertFalse(read.get(2).isValid());
		assertEquals(ControlStub.E_UNKNOWN_VARIABLE, read.get(2).getError().getCode());
		assertEquals(9L, client.read("/Channel/R[2]").getValue().getObject());
	}

	@Test
	public void piStartAnswersWithTime() throws IOException {
		long before = System.currentTimeMillis();
		SlCapWriteResult r = client.piStart("/NC/_N_SELECT", "1", "PART1.MPF");
		assertTrue(r.isValid());
		// The returned time must be no more than one second earlier than the moment the call
		// began.
		assertTrue(r.getValue().getTime() >= before - 1000);
		// The overload with an empty argument list, an explicit timeout of 100 and flags 0 must
		// succeed too.
		assertTrue(client.piStart("/NC/_N_F_PROT", Arrays.<String>asList(), 100, 0).isValid());
	}

	@Test
	public void alarmsAndTheirCrc() throws IOException {
		List<SlAlarmInfo> alarms = client.getAlarms();
		assertEquals(2, alarms.size());
		SlAlarmInfo al = alarms.get(0);
		assertEquals(Arrays.asList(700001, 1, 5, "Door open", Arrays.asList("left")),
				Arrays.asList(al.getId(), al.getState(), al.getClearInfo(), al.getText(), al.getParams()));
		assertEquals(700002, alarms.get(1).getId());
		// With no alarm change two CRC reads must agree.
		int crc = client.getAlarmsCRC();
		assertEquals(crc, client.getAlarmsCRC());
		// A second stub with only the first alarm must give a different CRC; try-with-resources
		// closes it even when an assertion fails.
		try (ControlStub other = ControlStub.start(root.getPath(), "0", "0", "0", "--alarm", "700001:1:5:Door open|left")) {
			SlHMIClient c = new SlHMIClient("127.0.0.1", other.port(0));
			c.connect();
			assertEquals(1, c.getAlarms().size());
			assertTrue(crc != c.getAlarmsCRC());
			c.disconnect();
		}
	}

	@Test
	public void connection() throws IOException {
		assertTrue(client.isConnected());
		assertTrue(client.checkConnection());
		// Both connect overloads must refuse while a connection is open, with the message "Already
		// bind".
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					client.connect();
				else
					client.connect("127.0.0.1", stub.port(0));
				throw new AssertionError("a second connect was taken");
			} catch (IOException e) {
				assertEquals("Already bind", e.getMessage());
			}
		}
		client.disconnect();
		assertFalse(client.isConnected());
		assertFalse(client.checkConnection());
		client.connect("127.0.0.1", stub.port(0));
		// Bounds any wait for a reply in the checks below by 500 ms rather than the default.
		client.setTimeout(500);
		assertTrue(client.checkConnection());
		stub.close();
		// Once the stub is closed the check fails and also drops the connection, so isConnected
		// turns false.
		assertFalse(client.checkConnection());
		assertFalse(client.isConnected());
	}

	@Test
	public void fileOperations() throws IOException {
		// Creating an existing folder or file fails with E_EXISTS unless the overload with true is
		// used.
		assertNull(client.createFolder("/NC/WKS.DIR"));
		assertEquals(ControlStub.E_EXISTS, client.createFolder("/NC/WKS.DIR").getCode());
		assertNull(client.createFolder("/NC/WKS.DIR", true));
		assertNull(client.createFile("/NC/WKS.DIR/A.MPF"));
		assertEquals(ControlStub.E_EXISTS, client.createFile("/NC/WKS.DIR/A.MPF").getCode());
		assertNull(client.createFile("/NC/WKS.DIR/A.MPF", true));
		// Copying onto the existing B fails without the flag, so B keeps PART1's 8 bytes.
		assertNull(client.copyFile("/NC/MPF.DIR/PART1.MPF", "/NC/WKS.DIR/B.MPF"));
		assertFalse(client.copyFile("/NC/WKS.DIR/A.MPF", "/NC/WKS.DIR/B.MPF") == null);
		assertEquals(8, client.getAttributes("/NC/WKS.DIR/B.MPF").getValue().getSize());
		// With true, the empty A replaces B, so B's size falls from 8 to 0.
		assertNull(client.copyFile("/NC/WKS.DIR/A.MPF", "/NC/WKS.DIR/B.MPF", true));
		assertEquals(0, client.getAttributes("/NC/WKS.DIR/B.MPF").getValue().getSize());
		// Moving onto the existing B fails; moving B to the free name C succeeds.
		assertFalse(client.moveFile("/NC/WKS.DIR/A.MPF", "/NC/WKS.DIR/B.MPF") == null);
		assertNull(client.moveFile("/NC/WKS.DIR/B.MPF", "/NC/WKS.DIR/C.MPF"));
		// With true, PART1 replaces C, so C ends with 8 bytes, as list[1].getSize checks.
		assertNull(client.moveFile("/NC/MPF.DIR/PART1.MPF", "/NC/WKS.DIR/C.MPF", true));
		// After the rename, the old folder name is gone: listing it below gives E_NOT_FOUND.
		assertNull(client.renameFolder("/NC/WKS.DIR", "/NC/JOB.DIR"));
		// A.MPF is listed before C.MPF; getPath gives the full logical path and getBaseName only
		// the name.
		NodeInfo[] list = client.listFolder("/NC/JOB.DIR").getValue();
		assertEquals(2, list.length);
		assertEquals("/NC/JOB.DIR/A.MPF", list[0].getPath());
		assertEquals("C.MPF", list[1].getBaseName());
		assertEquals(8, list[1].getSize());
		assertFalse(list[1].isFolder());
		assertTrue(client.getAttributes("/NC/JOB.DIR").getValue().isFolder());
		assertEquals(ControlStub.E_NOT_FOUND, client.listFolder("/NC/WKS.DIR").getError().getCode());
		assertTrue(client.exist("/NC/JOB.DIR/C.MPF").getValue());
		// Selecting a missing file gives E_NOT_FOUND; selecting C succeeds.
		assertEquals(ControlStub.E_NOT_FOUND, client.select("/NC/JOB.DIR/X.MPF", 1).getCode());
		assertNull(client.select("/NC/JOB.DIR/C.MPF", 1));
		// After removal, exist reports false and getAttributes gives an invalid result.
		assertNull(client.remove("/NC/JOB.DIR/C.MPF"));
		assertFalse(client.exist("/NC/JOB.DIR/C.MPF").getValue());
		assertFalse(client.getAttributes("/NC/JOB.DIR/C.MPF").isValid());
	}

	@Test
	public void pathsAndDrives() throws IOException {
		// The real path is the root folder joined with the logical path, and getLogicalPath maps
		// it back.
		String real = client.getRealPath("/NC/MPF.DIR/PART1.MPF").getValue();
		assertEquals(new File(root, "NC/MPF.DIR/PART1.MPF").getPath(), real);
		assertEquals("/NC/MPF.DIR/PART1.MPF", client.getLogicalPath(real).getValue());
		// A sibling folder whose name only starts with root's path has no logical path.
		assertFalse(client.getLogicalPath(root.getPath() + "2/X.MPF").isValid());
		// The access mask set here must read back unchanged through getAttributes.
		assertNull(client.setAccessMask("/NC/MPF.DIR/PART1.MPF", "r--"));
		assertEquals("r--", client.getAttributes("/NC/MPF.DIR/PART1.MPF").getValue().getAccessMask());
		assertTrue(client.isPathNC("/NC/MPF.DIR/PART1.MPF").getValue());
		assertFalse(client.isPathNC("/USER/X.MPF").getValue());
		Long[] space = client.getDiskFreeSpace("/NC").getValue();
		// Both values must be positive, with the first never above the second.
		assertTrue(space[0] > 0 && space[0] <= space[1]);
		assertTrue(client.isDriveMounted("/NC/MPF.DIR").getValue());
		assertFalse(client.isDriveMounted("/USB/MPF.DIR").getValue());
		assertEquals(root.getPath(), client.getInstallDir().getValue());
		// USER is created just before the call, so the list reflects the folders present at call
		// time, expected in the order /NC, /USER.
		new File(root, "USER").mkdir();
		assertArrayEquals(new String[] { "/NC", "/USER" }, client.getHmiDirectories().getValue());
	}

	@Test
	public void externalPrograms() throws IOException {
		// The call entry given to the stub in setUp, found by the same two numbers.
		ExternProgramInfo call = client.getExtcallInfo(1, 2).getValue();
		assertEquals("/NC/MPF.DIR/PART1.MPF", call.getNcPath());
		assertFalse(client.getExtcallInfo(1, 3).isValid());
		assertEquals(1, client.listExtCallPrograms().getValue().size());
		// extmod returns E_NOT_FOUND for a missing file and null once PART1.MPF is taken.
		assertEquals(ControlStub.E_NOT_FOUND, client.extmod("/NC/MPF.DIR/NONE.MPF", 1).getCode());
		assertNull(client.extmod("/NC/MPF.DIR/PART1.MPF", 1));
		// After extmod the info for 1 shows EXTMOD_PROGRAM, the real path under root and progress
		// 100.
		ExternProgramInfo mod = client.getExtmodInfo(1).getValue();
		assertEquals(ExternTypeEnum.EXTMOD_PROGRAM, mod.getType());
		assertEquals(new File(root, "NC/MPF.DIR/PART1.MPF").getPath(), mod.getRealPath());
		assertEquals(100, mod.getProgress());
		// Restarting the download sets the listed program's progress back to 0.
		assertNull(client.extmod("/NC/MPF.DIR/PART1.MPF", 1, "", ExtModCallEnum.EXTMOD_RESTARTDOWNLOAD));
		assertEquals(0, client.listExtPrograms(ExternTypeEnum.EXTMOD_PROGRAM, "").getValue().get(0).getProgress());
		// Cancelling the download removes it, so the info becomes invalid and the extmod list is
		// empty.
		assertNull(client.extmod("/NC/MPF.DIR/PART1.MPF", 1, "", ExtModCallEnum.EXTMOD_CANCELDOWNLOAD));
		assertFalse(client.getExtmodInfo(1).isValid());
		assertEquals(0, client.listExtModPrograms().getValue().size());
	}
}
