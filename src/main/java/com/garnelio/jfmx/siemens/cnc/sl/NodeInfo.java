/*
 * Mutable holder for one file-system node, which SlDataInputStream.readNodeInfo fills field by
 * field in stream order. getLastWriteDate turns the stored seconds into a Date, and toString
 * prints that Date after the path, real path and size.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

import java.util.Date;

public class NodeInfo {

	private String path;

	private String realPath;
	
	private boolean folder;
	
	private String baseName;
	
	private String accessMask;

	private int size;
	
	private int lastWriteTimestamp;
	
	private String description;
	
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public String getAccessMask() {
		return accessMask;
	}

	public void setAccessMask(String accessMask) {
		this.accessMask = accessMask;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getLastWriteTimestamp() {
		return lastWriteTimestamp;
	}

	public void setLastWriteTimestamp(int lastWriteTimestamp) {
		this.lastWriteTimestamp = lastWriteTimestamp;
	}

	public Date getLastWriteDate() {
		// The long literal 1000L widens before multiplying, so a value such as 2,000,000,000
		// seconds gives 2,000,000,000,000 ms instead of overflowing int.
		return new Date(lastWriteTimestamp*1000L);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Each %< reuses the same Date argument, so one value supplies the date, time,
		// milliseconds and zone.
		return String.format("%s [%s %dB %tFT%<tT.%<tL%<tZ]",
				path, realPath, size, getLastWriteDate());
	}

}
