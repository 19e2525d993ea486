/*
 * Part of the stand-in for the control (see ControlStub): the DDE relay's text protocol, as
 * ConsoleClient speaks it, one CRLF-terminated iso8859-1 line a command and one reply line
 * ("OK ..." or "ERROR text (code: N)"), plus "ADVISE item data" lines for advised items.
 */
package com.garnelio.jfmx.stubs;

import com.garnelio.jfmx.stubs.ControlStub.Refused;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DdeRelay implements Runnable {
	private static final String CHARSET = "iso8859-1";

	private final ControlStub stub;
	private final Socket socket;
	private Writer out;
	private String service, topic;
	private final Set<String> advised = new HashSet<String>();

	DdeRelay(ControlStub stub, Socket socket) {
		this.stub = stub;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
			out = new OutputStreamWriter(socket.getOutputStream(), CHARSET);
			for (String line; (line = in.readLine()) != null;) {
				stub.log("dde " + line);
				String[] cmd = line.split(" ", 2);
				List<String> advises = new ArrayList<String>();
				try {
					send("OK " + answer(cmd[0], cmd.length > 1 ? cmd[1] : "", advises));
				} catch (Refused r) {
					send("ERROR " + r.error);
				}
				for (String advise : advises) {
					if (advised.contains(advise.split(" ", 2)[0]))
						send("ADVISE " + advise);
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	private void send(String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	/**
	 * The text of the OK reply; an EXECUTE adds the lines that it advises to advises.
	 */
	private String answer(String cmd, String arg, List<String> advises) throws Refused {
		if (cmd.equals("CONNECT")) {
			String[] st = arg.split(" ");
			ControlStub.checkConversation(st[0], st.length > 1 ? st[1] : "");
			service = st[0];
			topic = st[1];
			return "";
		}
		if (service == null)
			throw new Refused(ControlStub.E_NO_CONVERSATION, "No conversation");
		if (cmd.equals("INF"))
			return service + " " + topic;
		if (cmd.equals("REQUEST"))
			return stub.ddeRequest(service, arg);
		if (cmd.equals("POKE")) {
			String[] st = arg.split(" ", 2);
			stub.ddePoke(service, st[0], st.length > 1 ? st[1] : "");
			return "";
		}
		if (cmd.equals("EXECUTE")) {
			advises.addAll(stub.ddeExecute(service, arg));
			return "";
		}
		if (cmd.equals("ADVSTART")) {
			advised.add(arg);
			return "";
		}
		if (cmd.equals("ADVSTOP")) {
			advised.remove(arg);
			return "";
		}
		throw new Refused(ControlStub.E_UNKNOWN_REQUEST, "Unknown command " + cmd);
	}
}
