package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * Constants carry no explicit codes, so their order defines ordinal values; reordering changes any
 * ordinal-based mapping.
 */
public enum ExtModCallEnum {
	
	/**
	 * start external module
	 */
	EXTMOD_START,
	
	/**
	 * cancel download of external module
	 */
	EXTMOD_CANCELDOWNLOAD,
	
	/**
	 * restart download of external module
	 */
	EXTMOD_RESTARTDOWNLOAD;
}
