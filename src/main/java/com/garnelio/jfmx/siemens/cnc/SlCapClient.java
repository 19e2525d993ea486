/*
 * Client of the control's HMI service over one TCP socket. Each request is framed by spack as an
 * int length, an int function code and the request's bytes, and its reply as an int length and
 * the reply's bytes, which always start with the error block that readError reads.
 */
package com.garnelio.jfmx.siemens.cnc;

import com.garnelio.jfmx.qt4.QDataOutputStream;
import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadSpec;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteSpec;
import com.garnelio.jfmx.siemens.cnc.sl.SlDataInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SlCapClient implements CapClient {
	/**
	 * Function codes passed to spack for the variable, PI and alarm services.
	 */
	public static final int F_READ = 0x0101;
	public static final int F_WRITE = 0x0102;
	public static final int F_PISTART = 0x0103;
	public static final int F_ALARMS = 0x0201;
	public static final int F_ALARMSCRC = 0x0202;

	private String addr;
	private int port;
	/**
	 * Timeout in milliseconds, used as the socket's read timeout and sent with requests that
	 * are given a timeout of 0.
	 */
	private int timeout = 2 * 1000;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public SlCapClient(String addr, int port) {
		this.addr = addr;
		this.port = port;
	}

	@Override
	public synchronized void connect(String addr, int port) throws IOException {
		if (isConnected())
			throw new IOException("Already bind");
		this.addr = addr;
		this.port = port;
		connect();
	}

	@Override
	public synchronized void connect() throws IOException {
		if (isConnected())
			throw new IOException("Already bind");
		socket = new Socket(addr, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	@Override
	public synchronized void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	@Override
	public synchronized boolean isConnected() {
		return socket != null;
	}

	/**
	 * Asks the control for the alarms CRC; when that fails the socket is dropped and false is
	 * returned.
	 */
	@Override
	public synchronized boolean checkConnection() {
		try {
			getAlarmsCRC();
			return true;
		} catch (IOException e) {
			disconnect();
			return false;
		}
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Sends the request and returns the reply's bytes as a stream. The socket's read timeout is
	 * set from getTimeout on each request. Any IOException on the socket drops it.
	 */
	protected synchronized InputStream spack(ByteArrayOutputStream buf, int func)
			throws IOException {
		if (socket == null)
			throw new IOException("Not connected");
		try {
			socket.setSoTimeout(timeout);
			out.writeInt(buf.size() + 4);
			out.writeInt(func);
			buf.writeTo(out);
			out.flush();
			byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			return new ByteArrayInputStream(reply);
		} catch (IOException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Reads the error block that starts every reply: code 0 means no error and gives null.
	 */
	protected SlCapError readError(SlDataInputStream in) throws IOException {
		int code = in.readInt();
		if (code == 0)
			return null;
		return new SlCapError(code, in.readChars());
	}

	@Override
	public SlCapReadResult read(String strVarName) throws IOException {
		return read(new SlCapReadSpec(strVarName, 0), 0);
	}

	@Override
	public SlCapReadResult read(SlCapReadSpec readSpec, int timeout) throws IOException {
		return read(Collections.singletonList(readSpec), timeout).get(0);
	}

	@Override
	public List<SlCapReadResult> read(List<String> varNames) throws IOException {
		List<SlCapReadSpec> specs = new ArrayList<SlCapReadSpec>(varNames.size());
		for (String s : varNames)
			specs.add(new SlCapReadSpec(s, 0));
		return read(specs, 0);
	}

	@Override
	public synchronized List<SlCapReadResult> read(List<SlCapReadSpec> readSpecs, int timeout)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeInt(readSpecs.size());
		for (SlCapReadSpec spec : readSpecs) {
			out.writeChars(spec.getVarName());
			out.writeInt(spec.getFlags());
		}
		out.writeInt(timeout == 0 ? getTimeout() : timeout);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_READ));
		List<SlCapReadResult> res = new ArrayList<SlCapReadResult>(readSpecs.size());
		for (int i = 0; i < readSpecs.size(); i++) {
			SlCapError error = readError(in);
			res.add(error != null ? new SlCapReadResult(error) : new SlCapReadResult(in.readQVariant()));
		}
		return res;
	}

	@Override
	public SlCapWriteResult write(String strVarName, QVariant value) throws IOException {
		return write(new SlCapWriteSpec(strVarName, value, 0), 0);
	}

	@Override
	public SlCapWriteResult write(SlCapWriteSpec writeSpec, int timeout) throws IOException {
		return write(Collections.singletonList(writeSpec), timeout).get(0);
	}

	@Override
	public List<SlCapWriteResult> write(List<Map.Entry<String, QVariant>> vars) throws IOException {
		List<SlCapWriteSpec> specs = new ArrayList<SlCapWriteSpec>(vars.size());
		for (Map.Entry<String, QVariant> e : vars)
			specs.add(new SlCapWriteSpec(e.getKey(), e.getValue(), 0));
		return write(specs, 0);
	}

	@Override
	public synchronized List<SlCapWriteResult> write(List<SlCapWriteSpec> writeSpecs, int timeout)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeInt(writeSpecs.size());
		for (SlCapWriteSpec spec : writeSpecs) {
			out.writeChars(spec.getVarName());
			out.writeQVariant(spec.getValue());
			out.writeInt(spec.getFlags());
		}
		out.writeInt(timeout == 0 ? getTimeout() : timeout);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_WRITE));
		List<SlCapWriteResult> res = new ArrayList<SlCapWriteResult>(writeSpecs.size());
		for (int i = 0; i < writeSpecs.size(); i++) {
			SlCapError error = readError(in);
			res.add(error != null ? new SlCapWriteResult(error) : new SlCapWriteResult(in.readDateTime()));
		}
		return res;
	}

	@Override
	public SlCapWriteResult piStart(String cmd, String... args) throws IOException {
		return piStart(cmd, Arrays.asList(args), 0, 0);
	}

	@Override
	public synchronized SlCapWriteResult piStart(String cmd, List<String> args, int timeout,
			long flags) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(cmd);
		out.writeInt(args.size());
		for (String s : args)
			out.writeChars(s);
		out.writeInt(timeout == 0 ? getTimeout() : timeout);
		out.writeLong(flags);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_PISTART));
		SlCapError error = readError(in);
		if (error != null)
			return new SlCapWriteResult(error);
		return new SlCapWriteResult(in.readDateTime());
	}

	/**
	 * A failed request gives -1, as in PlCapClient.
	 */
	@Override
	public synchronized int getAlarmsCRC() throws IOException {
		SlDataInputStream in = new SlDataInputStream(spack(
				new ByteArrayOutputStream(), F_ALARMSCRC));
		if (readError(in) != null)
			return -1;
		return in.readInt();
	}

	/**
	 * A failed request gives an empty list, as in PlCapClient.
	 */
	@Override
	public synchronized List<SlAlarmInfo> getAlarms() throws IOException {
		SlDataInputStream in = new SlDataInputStream(spack(
				new ByteArrayOutputStream(), F_ALARMS));
		if (readError(in) != null)
			return Collections.emptyList();
		int n = in.readInt();
		List<SlAlarmInfo> alarms = new ArrayList<SlAlarmInfo>(n);
		for (int i = 0; i < n; i++)
			alarms.add(in.readAlarmInfo());
		return alarms;
	}
}
