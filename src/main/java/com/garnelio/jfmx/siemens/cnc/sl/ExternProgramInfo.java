/*
 * A mutable record of one external program: each field has a plain getter and setter, none is
 * checked or defaulted beyond Java's null and 0, and toString joins them on one line, printing
 * "null" for any object field never set.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * An external program known to the control, as read by SlDataInputStream.readProgramInfo.
 */
public class ExternProgramInfo {

	private ExternTypeEnum type;

	private String ncuName;

	private int channel;

	private int level;

	private String realPath;

	private String ncPath;

	/**
	 * A percentage: toString appends a percent sign, and the tests see 50, 100 after an extmod
	 * call and 0 after a restarted download.
	 */
	private int progress;

	public ExternTypeEnum getType() {
		return type;
	}

	public void setType(ExternTypeEnum type) {
		this.type = type;
	}

	public String getNcuName() {
		return ncuName;
	}

	public void setNcuName(String ncuName) {
		this.ncuName = ncuName;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public String getNcPath() {
		return ncPath;
	}

	public void setNcPath(String ncPath) {
		this.ncPath = ncPath;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public String toString() {
		// The control path comes first, then the rest in brackets; for example ncPath /NC/A.MPF,
		// realPath /real/A.MPF, type EXTMOD_PROGRAM, NCU1, channel 2, level 3 and progress 50 give
		// "/NC/A.MPF [/real/A.MPF EXTMOD_PROGRAM NCU1 ch2 lv3 50%]".
		return String.format("%s [%s %s %s ch%d lv%d %d%%]",
				ncPath, realPath, type, ncuName, channel, level, progress);
	}

}
