/*
 * Part of the stand-in for the control (see ControlStub): the NetDDE binary protocol, as NetDDE
 * speaks it, on the same conversations as the text relay. A frame is a 2-byte length that counts
 * itself, a 2-byte command and its fields; strings are an int length, the bytes and a zero.
 */
package com.garnelio.jfmx.stubs;

import com.garnelio.jfmx.stubs.ControlStub.Refused;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

class NetDdeService implements Runnable {
	private static final int C_ECHO = 0;
	private static final int C_CONNECT = 1;
	private static final int C_DISCONNECT = 2;
	private static final int C_POKE = 3;
	private static final int C_REQUEST = 4;
	private static final int C_EXECUTE = 5;
	private static final int C_GETLOG = 98;
	private static final int C_DELLOG = 99;
	private static final int R_ERROR = 1;
	private static final int R_OK = 2;
	private static final int R_DATA = 3;
	/**
	 * The log goes out in packets of at most this many bytes, NetDDE's read buffer.
	 */
	private static final int MAXPACKETSIZE = 1024;

	private final ControlStub stub;
	private final Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private String service;

	NetDdeService(ControlStub stub, Socket socket) {
		this.stub = stub;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			socket.setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int length = in.readUnsignedShort();
				if ((length == C_GETLOG || length == C_DELLOG) && !followed()) {
					stub.log("netdde " + (length == C_GETLOG ? "GETLOG" : "DELLOG"));
					sendLog(stub.takeLog(length == C_DELLOG), length == C_GETLOG);
					continue;
				}
				int cmd = in.readUnsignedShort();
				byte[] frame = new byte[length - 4];
				in.readFully(frame);
				try {
					answer(cmd, new DataInputStream(new ByteArrayInputStream(frame)));
				} catch (Refused r) {
					reply(R_ERROR, (r.error + "\0").getBytes());
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	/**
	 * Whether more bytes follow at once, as they do after the length of a frame; a bare GETLOG
	 * or DELLOG is followed by nothing until it is answered.
	 */
	private boolean followed() throws IOException {
		socket.setSoTimeout(200);
		try {
			in.mark(1);
			boolean more = in.read() >= 0;
			in.reset();
			return more;
		} catch (SocketTimeoutException e) {
			return false;
		} finally {
			socket.setSoTimeout(0);
		}
	}

	private static String string(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, 0, b.length - 1);
	}

	private void answer(int cmd, DataInputStream in) throws IOException, Refused {
		String first = cmd == C_DISCONNECT ? "" : string(in);
		stub.log("netdde " + cmd + " " + first);
		switch (cmd) {
			case C_ECHO:
				data(first.getBytes());
				return;
			case C_CONNECT:
				ControlStub.checkConversation(first, string(in));
				service = first;
				break;
			case C_DISCONNECT:
				service = null;
				break;
			case C_POKE:
				stub.ddePoke(conversation(), first, string(in));
				break;
			case C_REQUEST:
				data(stub.ddeRequest(conversation(), first).getBytes());
				return;
			case C_EXECUTE:
				stub.ddeExecute(conversation(), first);
				break;
			default:
				throw new Refused(ControlStub.E_UNKNOWN_REQUEST, "Unknown command " + cmd);
		}
		reply(R_OK, new byte[0]);
	}

	private String conversation() throws Refused {
		if (service == null)
			throw new Refused(ControlStub.E_NO_CONVERSATION, "No conversation");
		return service;
	}

	private void data(byte[] data) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		new DataOutputStream(buf).writeInt(data.length);
		buf.write(data);
		reply(R_DATA, buf.toByteArray());
	}

	private void reply(int answer, byte[] body) throws IOException {
		out.writeShort(4 + body.length);
		out.writeShort(answer);
		out.write(body);
		out.flush();
	}

	/**
	 * Log packets carry no length: each is the answer code and up to a read buffer of text, sent
	 * on its own, and R_OK ends them.
	 */
	private void sendLog(String log, boolean send) throws IOException {
		byte[] text = log.getBytes();
		for (int off = 0; send && off < text.length; off += MAXPACKETSIZE - 2) {
			out.writeShort(R_DATA);
			out.write(text, off, Math.min(MAXPACKETSIZE - 2, text.length - off));
			out.flush();
			pause();
		}
		out.writeShort(R_OK);
		out.flush();
	}

	private static void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
