/*
 * Bit flags for request options, combined with | into the flags int of SlCapReadSpec.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

public class SlCapFlags {

	public final static int LOW_PRIORITY = 0x10000;
	public final static int DEFAULT_PRIORITY = 0x00000;
	public final static int HIGH_PRIORITY = 0x20000;
	public final static int NO_PROGRESS = 0x40000;
	public final static int SINGLE_CALLBACK = 0x80000;
	/**
	 * DEFAULT_PRIORITY is zero, so flags & PRIORITY_MASK equals it when neither priority bit is
	 * set.
	 */
	public final static int PRIORITY_MASK = (LOW_PRIORITY | HIGH_PRIORITY);
	public final static int FORCE_DEVICE = 0x1000000;
	public final static int TOGETHER = 0x2000000;
	public final static int FORCE_CACHE = 0x4000000;
	public final static int EARLY_CALLBACK = 0x8000000;
}
