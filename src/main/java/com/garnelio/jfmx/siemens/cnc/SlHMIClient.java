/*
 * Client for file, directory and external-program services on a Sinumerik HMI, built on the SlCap
 * connection inherited from SlCapClient. Each request writes its arguments into an in-memory
 * buffer through QDataOutputStream, passes the buffer and a function code to spack, and wraps the
 * result in SlDataInputStream. The reply is read as an error first, and the payload is read only
 * when no error came back. Three private helpers cover the shared shapes: status only, one string
 * back, and one boolean back. Every method that builds a request is synchronized, so two threads
 * cannot interleave exchanges on one client.
 */
package com.garnelio.jfmx.siemens.cnc;

import com.garnelio.jfmx.qt4.QDataOutputStream;
import com.garnelio.jfmx.siemens.cnc.sl.ExternProgramInfo;
import com.garnelio.jfmx.siemens.cnc.sl.ExternTypeEnum;
import com.garnelio.jfmx.siemens.cnc.sl.NodeInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapGenericResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlDataInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class SlHMIClient extends SlCapClient implements HMIClient {
	/**
	 * Function codes passed to spack. The two 0x00xx codes take no request body, and the 0x03xx
	 * codes run consecutively from 0x0301 to 0x0315.
	 */
	public static final int F_INSTALLDIR = 0x01;
	public static final int F_HMIDIRS = 0x02;
	public static final int F_LIST = 0x0301;
	public static final int F_CREATEF = 0x0302;
	public static final int F_CREATED = 0x0303;
	public static final int F_RENAME = 0x0304;
	public static final int F_COPY = 0x0305;
	public static final int F_MOVE = 0x0306;
	public static final int F_REMOVE = 0x0307;
	public static final int F_EXIST = 0x0308;
	public static final int F_SELECT = 0x0309;
	public static final int F_ATTRIBUTES = 0x030A;
	public static final int F_REALPATH = 0x030B;
	public static final int F_LOGICALPATH = 0x030C;
	public static final int F_ACCESSMASK = 0x030D;
	public static final int F_PATHNC = 0x030E;
	public static final int F_FREESPACE = 0x030F;
	public static final int F_EXTMOD = 0x0310;
	public static final int F_EXTCALLINFO = 0x0311;
	public static final int F_EXTMODINFO = 0x0312;
	public static final int F_EXTCALLPRGS = 0x0313;
	public static final int F_EXTMODPRGS = 0x0314;
	public static final int F_DRIVEMOUNTED = 0x0315;

	
	/**
	 * extmod takes the ExtModCallEnum from the sl package, fully qualified, not this nested type.
	 */
	public static enum ExtModCallEnum {
		EXTMOD_START,
		EXTMOD_CANCELDOWNLOAD,
		EXTMOD_RESTARTDOWNLOAD
	};
	
	/**
	 * Default constructor, sets timeout to 60000.
	 * 
	 * @param addr
	 *            NCK address
	 * @param port
	 *            NCK port
	 */
	public SlHMIClient(String addr, int port) {
		super(addr, port);
		setTimeout(60000);
	}

	/**
	 * Reply layout is an error, then an int count, then that many NodeInfo records; a count of
	 * zero yields an empty array.
	 */
	public synchronized SlCapGenericResult<NodeInfo[]> listFolder(String path)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		// flush makes sure every byte written through out has reached buf before spack takes it.
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf,F_LIST));

		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<NodeInfo[]>(error);
		// The array is sized from the count the reply gives, so a negative count throws
		// NegativeArraySizeException.
		NodeInfo[] nia = new NodeInfo[in.readInt()];

		for (int i = 0; i < nia.length; i++) {
			nia[i] = in.readNodeInfo();
		}
		return new SlCapGenericResult<NodeInfo[]>(nia);
	}

	/**
	 * The overloads without a flag pass false, not null, so the request still carries a boolean
	 * after the path.
	 */
	public SlCapError createFile(String path) throws IOException {
		return createFile(path, false);
	}

	public SlCapError createFile(String path, boolean forceOverwrite)
			throws IOException {
		return genericFileFunc(F_CREATEF, path, null, forceOverwrite);
	}

	public SlCapError createFolder(String path) throws IOException {
		return createFolder(path, false);
	}

	public SlCapError createFolder(String path, boolean forceOverwrite)
			throws IOException {
		return genericFileFunc(F_CREATED, path, null, forceOverwrite);
	}

	/**
	 * Passing null as the flag leaves the boolean out, so the request holds only the old and new
	 * path strings.
	 */
	public SlCapError renameFolder(String oldPath, String newPath)
			throws IOException {
		return genericFileFunc(F_RENAME, oldPath, newPath, null);
	}

	public SlCapError copyFile(String source, String dest) throws IOException {
		return copyFile(source, dest, false);
	}

	public SlCapError copyFile(String source, String dest,
			boolean forceOverwrite) throws IOException {
		return genericFileFunc(F_COPY, source, dest, forceOverwrite);
	}

	public SlCapError moveFile(String source, String dest) throws IOException {
		return moveFile(source, dest, false);
	}

	public SlCapError moveFile(String source, String dest,
			boolean forceOverwrite) throws IOException {
		return genericFileFunc(F_MOVE, source, dest, forceOverwrite);
	}

	/**
	 * Both optional fields are null, so the request carries the path alone.
	 */
	public SlCapError remove(String path) throws IOException {
		return genericFileFunc(F_REMOVE, path, null, null);
	}

	public SlCapGenericResult<Boolean> exist(String path) throws IOException {
		return testFunc(F_EXIST, path);
	}

	/**
	 * The request is the path followed by the channel as an int; the reply carries only the error
	 * status.
	 */
	public synchronized SlCapError select(String path, int channel)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		out.writeInt(channel);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_SELECT));

		return readError(in);
	}

	/**
	 * On success, exactly one NodeInfo follows the error in the reply.
	 */
	public synchronized SlCapGenericResult<NodeInfo> getAttributes(String path)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_ATTRIBUTES));
		SlCapError error = readError(in);
		if (error == null) {
			return new SlCapGenericResult<NodeInfo>(in.readNodeInfo());
		} else {
			return new SlCapGenericResult<NodeInfo>(error);
		}
	}

	public SlCapGenericResult<String> getRealPath(String path)
			throws IOException {
		return conversionFunc(F_REALPATH, path);
	}

	public SlCapGenericResult<String> getLogicalPath(String path)
			throws IOException {
		return conversionFunc(F_LOGICALPATH, path);
	}

	/**
	 * The mask travels as the second string field, with no boolean after it.
	 */
	public SlCapError setAccessMask(String path, String mask)
			throws IOException {
		return genericFileFunc(F_ACCESSMASK, path, mask, null);
	}

	public SlCapGenericResult<Boolean> isPathNC(String path) throws IOException {
		return testFunc(F_PATHNC, path);
	}

	/**
	 * On success, the reply holds exactly two longs after the error, returned in reply order.
	 */
	public synchronized SlCapGenericResult<Long[]> getDiskFreeSpace(String path)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_FREESPACE));

		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<Long[]>(error);
		Long[] vals = new Long[2];

		for (int i = 0; i < vals.length; i++) {
			vals[i] = in.readLong();
		}
		return new SlCapGenericResult<Long[]>(vals);
	}

	/**
	 * Defaults to an empty NCU name and EXTMOD_START.
	 */
	public SlCapError extmod(String prgPath, int channel) throws IOException {
		return extmod(prgPath, channel, "",
				com.garnelio.jfmx.siemens.cnc.sl.ExtModCallEnum.EXTMOD_START);
	}

	public synchronized SlCapError extmod(String prgPath, int channel,
			String ncuName, com.garnelio.jfmx.siemens.cnc.sl.ExtModCallEnum type)
			throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(prgPath);
		out.writeInt(channel);
		out.writeChars(ncuName);
		// The type is sent as its ordinal in one byte, so reordering the enum's constants changes
		// the value sent for each.
		out.writeByte(type.ordinal());

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_EXTMOD));

		return readError(in);
	}

	public SlCapGenericResult<ExternProgramInfo> getExtcallInfo(int channel,
			int level) throws IOException {
		return getExtcallInfo(channel, level, "");
	}

	public synchronized SlCapGenericResult<ExternProgramInfo> getExtcallInfo(
			int channel, int level, String ncu) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		// Field order is channel, level, then NCU name, and the reply holds one program record on
		// success.
		out.writeInt(channel);
		out.writeInt(level);
		out.writeChars(ncu);

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_EXTCALLINFO));
		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<ExternProgramInfo>(error);
		else
			return new SlCapGenericResult<ExternProgramInfo>(
					in.readProgramInfo());
	}

	public SlCapGenericResult<ExternProgramInfo> getExtmodInfo(int channel)
			throws IOException {
		return getExtmodInfo(channel, "");
	}

	public synchronized SlCapGenericResult<ExternProgramInfo> getExtmodInfo(
			int channel, String ncu) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		// Field order is channel, then NCU name.
		out.writeInt(channel);
		out.writeChars(ncu);

		SlDataInputStream in = new SlDataInputStream(spack(buf, F_EXTMODINFO));

		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<ExternProgramInfo>(error);
		else
			return new SlCapGenericResult<ExternProgramInfo>(
					in.readProgramInfo());
	}

	public SlCapGenericResult<List<ExternProgramInfo>> listExtCallPrograms()
			throws IOException {
		return listExtPrograms(ExternTypeEnum.EXTCALL_PROGRAM, "");
	}

	public SlCapGenericResult<List<ExternProgramInfo>> listExtModPrograms()
			throws IOException {
		return listExtPrograms(ExternTypeEnum.EXTMOD_PROGRAM, "");
	}

	/**
	 * The request body is only the NCU name, and the type picks the function code. EXTCALL_PROGRAM
	 * maps to F_EXTCALLPRGS and EXTMOD_PROGRAM to F_EXTMODPRGS, while any other value sends
	 * 0xFFFF, which matches none of the constants above.
	 */
	public synchronized SlCapGenericResult<List<ExternProgramInfo>> listExtPrograms(
			ExternTypeEnum type, String ncu) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(ncu);

		SlDataInputStream in = new SlDataInputStream(spack(buf,
				(type == ExternTypeEnum.EXTCALL_PROGRAM) ? F_EXTCALLPRGS
						: (type == ExternTypeEnum.EXTMOD_PROGRAM) ? F_EXTMODPRGS
								: 0xFFFF));

		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<List<ExternProgramInfo>>(error);

		// The count read here is used both as the Vector's initial capacity and as the loop bound
		// for reading program records.
		int size = in.readInt();
		Vector<ExternProgramInfo> v = new Vector<ExternProgramInfo>(size);

		for (int i = 0; i < size; i++) {
			v.add(in.readProgramInfo());
		}

		return new SlCapGenericResult<List<ExternProgramInfo>>(v);
	}

	/**
	 * Sends an empty body; on success the reply holds a single string.
	 */
	public synchronized SlCapGenericResult<String> getInstallDir()
			throws IOException {
		SlDataInputStream in = new SlDataInputStream(spack(
				new ByteArrayOutputStream(), F_INSTALLDIR));
		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<String>(error);
		return new SlCapGenericResult<String>(in.readChars());
	}

	public synchronized SlCapGenericResult<String[]> getHmiDirectories()
			throws IOException {
		SlDataInputStream in = new SlDataInputStream(spack(
				new ByteArrayOutputStream(), F_HMIDIRS));
		SlCapError error = readError(in);
		if (error != null)
			return new SlCapGenericResult<String[]>(error);
		// Reply layout is an int count followed by that many strings.
		int n = in.readInt();
		String[] ret = new String[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.readChars();
		}
		return new SlCapGenericResult<String[]>(ret);
	}

	public SlCapGenericResult<Boolean> isDriveMounted(String path)
			throws IOException {
		return testFunc(F_DRIVEMOUNTED, path);
	}

	/**
	 * Request layout is path1, then path2 if it is non-null, then the flag as a boolean if it is
	 * non-null. Callers pick the layout by passing null; for example, copyFile(a, b) sends a, b,
	 * false, while remove(p) sends p alone.
	 */
	private synchronized SlCapError genericFileFunc(int func, String path1,
			String path2, Boolean forceOverwrite) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path1);
		if (path2 != null)
			out.writeChars(path2);
		if (forceOverwrite != null) {
			out.writeBoolean(forceOverwrite);
		}
		out.flush();

		return readError(new SlDataInputStream(spack(buf, func)));
	}

	/**
	 * Shared by getRealPath and getLogicalPath: one path goes out and, on success, one string
	 * comes back.
	 */
	private synchronized SlCapGenericResult<String> conversionFunc(int func,
			String path) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, func));

		SlCapError error = readError(in);
		if (error == null) {
			return new SlCapGenericResult<String>(in.readChars());
		} else {
			return new SlCapGenericResult<String>(error);
		}
	}

	/**
	 * Shared by exist, isPathNC and isDriveMounted: one path goes out and, on success, one boolean
	 * comes back.
	 */
	private synchronized SlCapGenericResult<Boolean> testFunc(int func,
			String path) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		QDataOutputStream out = new QDataOutputStream(buf);

		out.writeChars(path);
		out.flush();

		SlDataInputStream in = new SlDataInputStream(spack(buf, func));

		SlCapError error = readError(in);
		if (error == null) {
			return new SlCapGenericResult<Boolean>(in.readBoolean());
		} else {
			return new SlCapGenericResult<Boolean>(error);
		}
	}
	
	
	/**
	 * Console driver taking an optional address and port; Integer.decode also accepts hex or octal
	 * port notation. Missing arguments fall back to the built-in defaults.
	 */
	public static void main(String[] args) throws Exception {
		String addr = args.length == 0 ? "192.168.56.3" : args[0];
		int port = (args.length < 2) ? 9000 : Integer.decode(args[1]);

		SlHMIClient slcap = new SlHMIClient(addr,port);
		// Sets the same value the constructor already applied.
		slcap.setTimeout(60*1000);
		
		System.out.println("connecting to " + addr);
		slcap.connect();
		System.out.println(slcap.getInstallDir());
		
		BufferedReader buf = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String line = buf.readLine();
			
			// The connection check is printed before the exit test, so even the final empty line
			// or end of input triggers one check.
			System.out.println("check:"+slcap.checkConnection());
			
			if (line == null || line.isEmpty())
				break;
			try {
				// The line is split on '|', escaped because split takes a regular expression, and
				// the parts go to the inherited read as a list. An IOException is printed and the
				// loop continues, while any other exception leaves main.
				System.out.println(slcap.read(Arrays.asList(line.split("\\|"))));
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached only after the loop breaks, so an exception thrown out of main skips the
		// disconnect.
		slcap.disconnect();
		
	}
}
