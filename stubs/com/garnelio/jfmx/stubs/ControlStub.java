/*
 * Stand-in for the CNC control and its services, which can't be had here; it is not the control.
 * It answers the HMI service's binary protocol (HmiService), the DDE relay's text protocol
 * (DdeRelay) and the NetDDE protocol (NetDdeService) on three loopback ports, all on one state:
 * a folder as the control's file system, variables by name, the alarms and external calls given
 * on the command line, and the external modules started through it. Each request is logged as one
 * line on the output.
 *
 * Start: ControlStub FOLDER HMIPORT DDEPORT NETDDEPORT [--alarm ID:STATE:CLEARINFO:TEXT[|PARAM]...]
 *        [--extcall CHANNEL:LEVEL:PATH]...   (a port of 0 takes a free one)
 */
package com.garnelio.jfmx.stubs;

import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.sl.ExternProgramInfo;
import com.garnelio.jfmx.siemens.cnc.sl.ExternTypeEnum;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class ControlStub implements Closeable {
	/**
	 * Error codes of the stand-in's replies.
	 */
	public static final int E_FAILED = 1;
	public static final int E_NOT_FOUND = 2;
	public static final int E_EXISTS = 3;
	public static final int E_UNKNOWN_VARIABLE = 4;
	public static final int E_NO_CONVERSATION = 5;
	public static final int E_UNKNOWN_REQUEST = 6;

	/**
	 * The top folder that holds the NC's part of the file system.
	 */
	public static final String NC_FOLDER = "NC";

	private static final String[][] CONVERSATIONS = {
		{ "ncdde", "ncu840d" }, { "mbdde", "alarme" }, { "dhserver", "result" } };
	/**
	 * An array item such as "/plc/datablock/word[c10,2,#4]": its prefix, first index and count.
	 */
	private static final Pattern ARRAY_ITEM = Pattern.compile("(.*?)([0-9]+),#([0-9]+)\\]");

	final File root;
	final Map<String, QVariant> variables = new HashMap<String, QVariant>();
	final List<SlAlarmInfo> alarms = new ArrayList<SlAlarmInfo>();
	final List<ExternProgramInfo> externs = new ArrayList<ExternProgramInfo>();
	final Map<Integer, String> selections = new HashMap<Integer, String>();
	final Map<String, String> accessMasks = new HashMap<String, String>();
	private final StringBuilder log = new StringBuilder();
	private final ServerSocket[] servers = new ServerSocket[3];
	private final List<Socket> clients = new ArrayList<Socket>();

	/**
	 * Thrown by a request that the control refuses, with the error to answer.
	 */
	static class Refused extends Exception {
		final SlCapError error;

		Refused(int code, String message) {
			super(message);
			error = new SlCapError(code, message);
		}
	}

	/**
	 * Starts the stand-in with the command line's arguments and returns it listening.
	 */
	public static ControlStub start(String... args) throws IOException {
		return new ControlStub(args);
	}

	private ControlStub(String[] args) throws IOException {
		root = new File(args[0]).getAbsoluteFile();
		Date raised = new Date();
		for (int i = 4; i + 1 < args.length; i += 2) {
			String[] params = args[i + 1].split("\\|");
			String[] f = params[0].split(":", 4);
			if (args[i].equals("--alarm")) {
				SlAlarmInfo al = new SlAlarmInfo();
				al.setId(Integer.parseInt(f[0]));
				al.setState(Integer.parseInt(f[1]));
				al.setClearInfo(Integer.parseInt(f[2]));
				al.setText(f[3]);
				al.setTimestamp(raised);
				al.getParams().addAll(Arrays.asList(params).subList(1, params.length));
				alarms.add(al);
			} else if (args[i].equals("--extcall")) {
				externs.add(program(ExternTypeEnum.EXTCALL_PROGRAM, "", Integer.parseInt(f[0]),
						Integer.parseInt(f[1]), f[2], 0));
			}
		}
		for (int i = 0; i < servers.length; i++) {
			servers[i] = new ServerSocket(Integer.parseInt(args[i + 1]), 50,
					InetAddress.getLoopbackAddress());
			final ServerSocket server = servers[i];
			final int kind = i;
			Thread th = new Thread() {
				@Override
				public void run() {
					accept(server, kind);
				}
			};
			th.setDaemon(true);
			th.start();
		}
	}

	/**
	 * The port of the HMI service (0), the DDE relay (1) or NetDDE (2).
	 */
	public int port(int service) {
		return servers[service].getLocalPort();
	}

	private void accept(ServerSocket server, int kind) {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				final Runnable handler = kind == 0 ? new HmiService(this, s)
						: kind == 1 ? new DdeRelay(this, s) : new NetDdeService(this, s);
				Thread th = new Thread() {
					@Override
					public void run() {
						try {
							handler.run();
						} finally {
							try {
								s.close();
							} catch (IOException e) {
							}
						}
					}
				};
				th.setDaemon(true);
				th.start();
			} catch (IOException e) {
				// the server socket was closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		for (ServerSocket s : servers)
			s.close();
		dropClients();
	}

	/**
	 * Closes every client's socket, as a dropped network would.
	 */
	public void dropClients() throws IOException {
		synchronized (clients) {
			for (Socket s : clients)
				s.close();
			clients.clear();
		}
	}

	void log(String line) {
		System.out.println(line);
		synchronized (log) {
			log.append(line).append('\n');
		}
	}

	String takeLog(boolean clear) {
		synchronized (log) {
			String s = log.toString();
			if (clear)
				log.setLength(0);
			return s;
		}
	}

	/**
	 * A client path, with '/' or '\' as separator, resolved under the folder.
	 */
	File resolve(String path) {
		return new File(root, path.replace('\\', '/'));
	}

	/**
	 * The client path of a file under the folder, or null for one outside it.
	 */
	String logicalPath(File file) {
		Path rel = root.toPath().relativize(file.getAbsoluteFile().toPath());
		return rel.startsWith("..") ? null : "/" + rel.toString().replace(File.separatorChar, '/');
	}

	/**
	 * The first folder of a client path, as a name.
	 */
	static String topFolder(String path) {
		String[] parts = path.replace('\\', '/').replaceFirst("^/+", "").split("/");
		return parts[0];
	}

	ExternProgramInfo program(ExternTypeEnum type, String ncu, int channel, int level,
			String ncPath, int progress) {
		ExternProgramInfo pi = new ExternProgramInfo();
		pi.setType(type);
		pi.setNcuName(ncu);
		pi.setChannel(channel);
		pi.setLevel(level);
		pi.setNcPath(ncPath);
		pi.setRealPath(resolve(ncPath).getPath());
		pi.setProgress(progress);
		return pi;
	}

	/**
	 * CRC32 of the alarms' ids and states, so it changes when the list does.
	 */
	synchronized int alarmsCrc() {
		CRC32 crc = new CRC32();
		for (SlAlarmInfo al : alarms)
			crc.update((al.getId() + ":" + al.getState() + ";").getBytes());
		return (int) crc.getValue();
	}

	static void checkConversation(String service, String topic) throws Refused {
		for (String[] c : CONVERSATIONS)
			if (c[0].equals(service) && c[1].equals(topic))
				return;
		throw new Refused(E_NO_CONVERSATION, "No such conversation " + service + " " + topic);
	}

	/**
	 * The variable names behind joined items "a(|)|b(|)", an array item giving one per element.
	 */
	private static List<String> itemNames(String items) {
		List<String> names = new ArrayList<String>();
		for (String item : items.split("\\(\\|\\)\\|?")) {
			Matcher m = ARRAY_ITEM.matcher(item);
			if (!m.matches()) {
				names.add(item);
				continue;
			}
			for (int i = 0; i < Integer.parseInt(m.group(3)); i++)
				names.add(m.group(1) + (Integer.parseInt(m.group(2)) + i) + "]");
		}
		return names;
	}

	/**
	 * A DDE request on a conversation: variables on ncdde, the alarms on mbdde.
	 */
	synchronized String ddeRequest(String service, String items) throws Refused {
		if ("ncdde".equals(service)) {
			StringBuilder buf = new StringBuilder();
			for (String name : itemNames(items)) {
				QVariant v = variables.get(name);
				if (v == null)
					throw new Refused(E_UNKNOWN_VARIABLE, "Item not found " + name);
				buf.append(buf.length() == 0 ? "" : "|").append(v);
			}
			return buf.toString();
		}
		if ("mbdde".equals(service) && items.equals("alarmSeqNr"))
			return String.valueOf(alarmsCrc());
		if ("mbdde".equals(service) && items.equals("alarmList")) {
			StringBuilder buf = new StringBuilder().append(alarms.size());
			for (SlAlarmInfo al : alarms) {
				String time = new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(al.getTimestamp());
				for (Object field : new Object[] { al.getId(), al.getQuality(), al.getText(), time,
						al.getState(), al.getCategory(), al.getParams().size(), al.getClearInfo(),
						"", "", "" })
					buf.append('#').append(field);
			}
			return buf.toString();
		}
		throw new Refused(E_UNKNOWN_VARIABLE, "Item not found " + items);
	}

	/**
	 * A DDE poke of '|'-separated values (one leading '|' dropped) to the items on ncdde.
	 */
	synchronized void ddePoke(String service, String items, String data) throws Refused {
		List<String> names = itemNames(items);
		String[] values = (data.startsWith("|") ? data.substring(1) : data).split("\\|", -1);
		if (!"ncdde".equals(service) || names.size() != values.length)
			throw new Refused(E_FAILED, "Cannot poke " + items);
		for (int i = 0; i < values.length; i++)
			variables.put(names.get(i), new QVariant(values[i]));
	}

	/**
	 * A DDE execute: PI_START on ncdde; "list ITEM FOLDER" on dhserver, which gives the lines to
	 * advise on ITEM, one per entry of the folder.
	 */
	synchronized List<String> ddeExecute(String service, String command) throws Refused {
		List<String> lines = new ArrayList<String>();
		if ("ncdde".equals(service) && command.startsWith("PI_START(")) {
			log("PI start " + command);
			return lines;
		}
		String[] words = command.split(" ", 3);
		if (!"dhserver".equals(service) || words.length < 3 || !words[0].equals("list"))
			throw new Refused(E_UNKNOWN_REQUEST, "Cannot execute " + command);
		String[] entries = resolve(words[2]).list();
		if (entries == null)
			throw new Refused(E_NOT_FOUND, "No folder " + words[2]);
		Arrays.sort(entries);
		for (String name : entries)
			lines.add(words[1] + " " + (words[2].endsWith("\\") ? words[2] : words[2] + "\\") + name);
		return lines;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: ControlStub FOLDER HMIPORT DDEPORT NETDDEPORT"
					+ " [--alarm ID:STATE:CLEARINFO:TEXT[|PARAM]...] [--extcall CHANNEL:LEVEL:PATH]...");
			System.exit(2);
		}
		ControlStub stub = start(args);
		System.out.println("control stand-in on " + stub.root + ": HMI port " + stub.port(0)
				+ ", DDE relay port " + stub.port(1) + ", NetDDE port " + stub.port(2));
		Thread.sleep(Long.MAX_VALUE);
	}
}
