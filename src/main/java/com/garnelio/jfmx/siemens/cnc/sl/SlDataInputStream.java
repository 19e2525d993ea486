package com.garnelio.jfmx.siemens.cnc.sl;

import com.garnelio.jfmx.qt4.QDataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extra basic De-Serialization for Qt complex types streaming.
 * Methods are corresponding to operator >> in Qt "QDataStream"
 * class serialization, as from Qt documentation.
 * Note: Binary streams of Qt data types just only appear inside Variants.
 *
 */
public class SlDataInputStream extends QDataInputStream {

	public SlDataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Read a structured alarm information
	 * @return the alarm information structure
	 */
	public SlAlarmInfo readAlarmInfo() throws IOException {
		// Fields are read in this fixed stream order; reordering the reads misaligns every field
		// that follows.
		SlAlarmInfo info = new SlAlarmInfo();
		info.setId(readInt());
		info.setState(readInt());
		info.setTimestamp(readDateTime());
		info.setQuality(readShort());
		info.setCategory(readShort());
		info.setClearInfo(readInt());
		info.setText(readChars());
		// Count-prefixed list; a zero or negative count leaves params empty, because the list is
		// cleared first.
		int nParam = readInt();
		info.getParams().clear();
		for (int i=0; i<nParam; i++) {
			info.getParams().add(readChars());
		}
		return info;
	}
	
	/**
	 * Read a node info structure
	 * @return the node information structure
	 */
	public NodeInfo readNodeInfo() throws IOException {
		// Read order must match the streamed layout field by field.
		NodeInfo ni = new NodeInfo();
		ni.setPath(readChars());
		ni.setRealPath(readChars());
		ni.setFolder(readBoolean());
		ni.setBaseName(readChars());
		ni.setAccessMask(readChars());
		ni.setSize(readInt());
		ni.setLastWriteTimestamp(readInt());
		ni.setDescription(readChars());
		return ni;
	}
	
	/**
	 * Read an external program information
	 * @return the external program information structure
	 */
	public ExternProgramInfo readProgramInfo() throws IOException {
		ExternProgramInfo pi = new ExternProgramInfo();
		// The type is a single byte used as an ExternTypeEnum ordinal; out-of-range values throw
		// instead of indexing past the array.
		int type = readByte();
		ExternTypeEnum[] types = ExternTypeEnum.values();
		if (type < 0 || type >= types.length) {
			throw new IOException("Invalid external program type: " + type);
		}
		pi.setType(types[type]);
		pi.setNcuName(readChars());
		pi.setChannel(readInt());
		pi.setLevel(readInt());
		pi.setRealPath(readChars());
		pi.setNcPath(readChars());
		pi.setProgress(readInt());
		return pi;
	}
}
