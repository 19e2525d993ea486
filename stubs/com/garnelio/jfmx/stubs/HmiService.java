/*
 * Part of the stand-in for the control (see ControlStub): the HMI service's binary protocol, as
 * SlCapClient and SlHMIClient frame it, answered on the stand-in's state.
 */
package com.garnelio.jfmx.stubs;

import com.garnelio.jfmx.qt4.QDataInputStream;
import com.garnelio.jfmx.qt4.QDataOutputStream;
import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.SlCapClient;
import com.garnelio.jfmx.siemens.cnc.SlHMIClient;
import com.garnelio.jfmx.siemens.cnc.sl.ExtModCallEnum;
import com.garnelio.jfmx.siemens.cnc.sl.ExternProgramInfo;
import com.garnelio.jfmx.siemens.cnc.sl.ExternTypeEnum;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;
import com.garnelio.jfmx.stubs.ControlStub.Refused;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class HmiService implements Runnable {
	private final ControlStub stub;
	private final Socket socket;

	HmiService(ControlStub stub, Socket socket) {
		this.stub = stub;
		this.socket = socket;
	}

	/**
	 * Each request is an int length, an int function code and the request's bytes; each reply an
	 * int length and its bytes, which start with the error block.
	 */
	@Override
	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				byte[] request = new byte[in.readInt() - 4];
				int func = in.readInt();
				in.readFully(request);
				stub.log(String.format("hmi request 0x%04x, %d bytes", func, request.length));
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				QDataOutputStream reply = new QDataOutputStream(buf);
				try {
					synchronized (stub) {
						answer(func, new QDataInputStream(new ByteArrayInputStream(request)), reply);
					}
				} catch (Refused r) {
					buf.reset();
					error(reply, r.error);
				} catch (Exception e) {
					buf.reset();
					error(reply, new SlCapError(ControlStub.E_FAILED, e.toString()));
				}
				out.writeInt(buf.size());
				buf.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	private static void error(QDataOutputStream out, SlCapError error) throws IOException {
		out.writeInt(error.getCode());
		out.writeChars(error.getMessage());
	}

	private File existing(String path) throws Refused {
		File f = stub.resolve(path);
		if (!f.exists())
			throw new Refused(ControlStub.E_NOT_FOUND, "Not found " + path);
		return f;
	}

	private void answer(int func, QDataInputStream in, QDataOutputStream out) throws Exception {
		switch (func) {
			case SlCapClient.F_READ:
				read(in, out);
				return;
			case SlCapClient.F_WRITE:
				write(in, out);
				return;
			case SlCapClient.F_PISTART: {
				StringBuilder cmd = new StringBuilder(in.readChars());
				for (int n = in.readInt(); n > 0; n--)
					cmd.append(' ').append(in.readChars());
				stub.log("PI start " + cmd);
				out.writeInt(0);
				out.writeDateTime(new Date());
				return;
			}
			case SlCapClient.F_ALARMS:
				out.writeInt(0);
				out.writeInt(stub.alarms.size());
				for (SlAlarmInfo al : stub.alarms)
					writeAlarmInfo(out, al);
				return;
			case SlCapClient.F_ALARMSCRC:
				out.writeInt(0);
				out.writeInt(stub.alarmsCrc());
				return;
			case SlHMIClient.F_INSTALLDIR:
				out.writeInt(0);
				out.writeChars(stub.root.getPath());
				return;
			case SlHMIClient.F_HMIDIRS: {
				List<String> dirs = new ArrayList<String>();
				for (File f : sorted(stub.root))
					if (f.isDirectory())
						dirs.add(stub.logicalPath(f));
				out.writeInt(0);
				out.writeInt(dirs.size());
				for (String d : dirs)
					out.writeChars(d);
				return;
			}
			case SlHMIClient.F_LIST: {
				String path = in.readChars();
				if (!stub.resolve(path).isDirectory())
					throw new Refused(ControlStub.E_NOT_FOUND, "No folder " + path);
				File[] files = sorted(stub.resolve(path));
				out.writeInt(0);
				out.writeInt(files.length);
				for (File f : files)
					writeNodeInfo(out, f);
				return;
			}
			case SlHMIClient.F_CREATEF:
			case SlHMIClient.F_CREATED: {
				String path = in.readChars();
				File f = stub.resolve(path);
				boolean overwrite = in.readBoolean();
				if (f.exists() && !overwrite)
					throw new Refused(ControlStub.E_EXISTS, "Exists " + path);
				if (func == SlHMIClient.F_CREATEF)
					new FileOutputStream(f).close();
				else if (!f.isDirectory() && !f.mkdir())
					throw new Refused(ControlStub.E_FAILED, "Cannot create " + path);
				break;
			}
			case SlHMIClient.F_RENAME:
			case SlHMIClient.F_COPY:
			case SlHMIClient.F_MOVE: {
				File source = stub.resolve(in.readChars());
				File target = stub.resolve(in.readChars());
				CopyOption[] opts = func != SlHMIClient.F_RENAME && in.readBoolean()
						? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[0];
				if (func == SlHMIClient.F_COPY)
					Files.copy(source.toPath(), target.toPath(), opts);
				else
					Files.move(source.toPath(), target.toPath(), opts);
				break;
			}
			case SlHMIClient.F_REMOVE:
				Files.delete(stub.resolve(in.readChars()).toPath());
				break;
			case SlHMIClient.F_EXIST:
				out.writeInt(0);
				out.writeBoolean(stub.resolve(in.readChars()).exists());
				return;
			case SlHMIClient.F_SELECT: {
				String path = in.readChars();
				existing(path);
				stub.selections.put(in.readInt(), path);
				break;
			}
			case SlHMIClient.F_ATTRIBUTES: {
				File f = existing(in.readChars());
				out.writeInt(0);
				writeNodeInfo(out, f);
				return;
			}
			case SlHMIClient.F_REALPATH:
				out.writeInt(0);
				out.writeChars(stub.resolve(in.readChars()).getPath());
				return;
			case SlHMIClient.F_LOGICALPATH: {
				String real = in.readChars();
				String logical = stub.logicalPath(new File(real));
				if (logical == null)
					throw new Refused(ControlStub.E_NOT_FOUND, "Outside the control " + real);
				out.writeInt(0);
				out.writeChars(logical);
				return;
			}
			case SlHMIClient.F_ACCESSMASK: {
				File f = existing(in.readChars());
				stub.accessMasks.put(f.getPath(), in.readChars());
				break;
			}
			case SlHMIClient.F_PATHNC:
				out.writeInt(0);
				out.writeBoolean(ControlStub.topFolder(in.readChars()).equals(ControlStub.NC_FOLDER));
				return;
			case SlHMIClient.F_DRIVEMOUNTED:
				out.writeInt(0);
				out.writeBoolean(new File(stub.root, ControlStub.topFolder(in.readChars())).isDirectory());
				return;
			case SlHMIClient.F_FREESPACE: {
				File f = existing(in.readChars());
				out.writeInt(0);
				out.writeLong(f.getUsableSpace());
				out.writeLong(f.getTotalSpace());
				return;
			}
			case SlHMIClient.F_EXTMOD:
				extmod(in.readChars(), in.readInt(), in.readChars(), in.readByte());
				break;
			case SlHMIClient.F_EXTCALLINFO: {
				int channel = in.readInt();
				int level = in.readInt();
				writeProgram(out, find(ExternTypeEnum.EXTCALL_PROGRAM, in.readChars(), channel, level));
				return;
			}
			case SlHMIClient.F_EXTMODINFO: {
				int channel = in.readInt();
				writeProgram(out, find(ExternTypeEnum.EXTMOD_PROGRAM, in.readChars(), channel, -1));
				return;
			}
			case SlHMIClient.F_EXTCALLPRGS:
			case SlHMIClient.F_EXTMODPRGS: {
				ExternTypeEnum type = func == SlHMIClient.F_EXTCALLPRGS
						? ExternTypeEnum.EXTCALL_PROGRAM : ExternTypeEnum.EXTMOD_PROGRAM;
				String ncu = in.readChars();
				List<ExternProgramInfo> list = new ArrayList<ExternProgramInfo>();
				for (ExternProgramInfo pi : stub.externs)
					if (pi.getType() == type && pi.getNcuName().equals(ncu))
						list.add(pi);
				out.writeInt(0);
				out.writeInt(list.size());
				for (ExternProgramInfo pi : list)
					writeProgramInfo(out, pi);
				return;
			}
			default:
				throw new Refused(ControlStub.E_UNKNOWN_REQUEST, String.format("Unknown function 0x%04x", func));
		}
		// the operations that answer with the error block alone
		out.writeInt(0);
	}

	private void read(QDataInputStream in, QDataOutputStream out) throws IOException {
		String[] names = new String[in.readInt()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readChars();
			in.readInt();
		}
		for (String name : names) {
			QVariant v = stub.variables.get(name);
			if (v == null) {
				error(out, new SlCapError(ControlStub.E_UNKNOWN_VARIABLE, "Unknown variable " + name));
			} else {
				out.writeInt(0);
				out.writeQVariant(v);
			}
		}
	}

	private void write(QDataInputStream in, QDataOutputStream out) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String name = in.readChars();
			stub.variables.put(name, in.readQVariant());
			in.readInt();
		}
		for (int i = 0; i < n; i++) {
			out.writeInt(0);
			out.writeDateTime(new Date());
		}
	}

	/**
	 * Start adds the channel's external module, fully loaded; cancel removes it, and restart
	 * sets its progress back to 0.
	 */
	private void extmod(String path, int channel, String ncu, int call) throws Refused {
		ExtModCallEnum type = ExtModCallEnum.values()[call];
		if (type == ExtModCallEnum.EXTMOD_START) {
			existing(path);
			stub.externs.add(stub.program(ExternTypeEnum.EXTMOD_PROGRAM, ncu, channel, 0, path, 100));
			return;
		}
		for (Iterator<ExternProgramInfo> it = stub.externs.iterator(); it.hasNext();) {
			ExternProgramInfo pi = it.next();
			if (pi.getType() == ExternTypeEnum.EXTMOD_PROGRAM && pi.getChannel() == channel
					&& pi.getNcuName().equals(ncu) && pi.getNcPath().equals(path)) {
				if (type == ExtModCallEnum.EXTMOD_CANCELDOWNLOAD)
					it.remove();
				else
					pi.setProgress(0);
				return;
			}
		}
		throw new Refused(ControlStub.E_NOT_FOUND, "No external module " + path);
	}

	/**
	 * The program of that type on the channel, and at that level unless level is -1.
	 */
	private ExternProgramInfo find(ExternTypeEnum type, String ncu, int channel, int level)
			throws Refused {
		for (ExternProgramInfo pi : stub.externs)
			if (pi.getType() == type && pi.getNcuName().equals(ncu) && pi.getChannel() == channel
					&& (level == -1 || pi.getLevel() == level))
				return pi;
		throw new Refused(ControlStub.E_NOT_FOUND, "No " + type + " on channel " + channel);
	}

	private static void writeProgram(QDataOutputStream out, ExternProgramInfo pi)
			throws IOException {
		out.writeInt(0);
		writeProgramInfo(out, pi);
	}

	private static File[] sorted(File folder) {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		return files;
	}

	private void writeNodeInfo(QDataOutputStream out, File f) throws IOException {
		String mask = stub.accessMasks.get(f.getPath());
		out.writeChars(stub.logicalPath(f));
		out.writeChars(f.getPath());
		out.writeBoolean(f.isDirectory());
		out.writeChars(f.getName());
		out.writeChars(mask != null ? mask
				: (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-") + (f.canExecute() ? "x" : "-"));
		out.writeInt((int) f.length());
		out.writeInt((int) (f.lastModified() / 1000));
		out.writeChars(f.isDirectory() ? "folder" : "file");
	}

	private static void writeAlarmInfo(QDataOutputStream out, SlAlarmInfo al) throws IOException {
		out.writeInt(al.getId());
		out.writeInt(al.getState());
		out.writeDateTime(al.getTimestamp());
		out.writeShort(al.getQuality());
		out.writeShort(al.getCategory());
		out.writeInt(al.getClearInfo());
		out.writeChars(al.getText());
		out.writeInt(al.getParams().size());
		for (String p : al.getParams())
			out.writeChars(p);
	}

	private static void writeProgramInfo(QDataOutputStream out, ExternProgramInfo pi)
			throws IOException {
		out.writeByte(pi.getType().ordinal());
		out.writeChars(pi.getNcuName());
		out.writeInt(pi.getChannel());
		out.writeInt(pi.getLevel());
		out.writeChars(pi.getRealPath());
		out.writeChars(pi.getNcPath());
		out.writeInt(pi.getProgress());
	}
}
