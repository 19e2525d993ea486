package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * Ordinal order matters: readProgramInfo maps the streamed type byte to values()[type], so 0 is
 * EXTCALL_PROGRAM and 1 is EXTMOD_PROGRAM.
 */
public enum ExternTypeEnum {
	
	/**
	 * 0: external program
	 */
	EXTCALL_PROGRAM,
	
	/**
	 * 1: external module = function
	 */
	EXTMOD_PROGRAM;
}
