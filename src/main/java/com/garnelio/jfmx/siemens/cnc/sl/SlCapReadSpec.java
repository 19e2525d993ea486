/*
 * Names one variable to request along with its flag bits, such as SlCapFlags; SlCapWriteSpec
 * extends it with a value.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

public class SlCapReadSpec {

	private String varName;
	
	private int flags;

	public SlCapReadSpec(String varName, int flags) {
		super();
		this.varName = varName;
		this.flags = flags;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
}
