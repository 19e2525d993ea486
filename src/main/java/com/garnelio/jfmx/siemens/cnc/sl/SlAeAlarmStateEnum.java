/*
 * Int bit flags for an alarm state; apart from UNKNOWN_STATE, each is a distinct power of two and
 * can be combined with |.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

public class SlAeAlarmStateEnum {

	/**
	 * -1 sets every bit, so test for it with == rather than a mask.
	 */
	public final static int UNKNOWN_STATE = -1;
	public final static int STATE_ACTIVE = 1;
	public final static int STATE_ACKED = 2;
	public final static int STATE_ENABLED = 4;
	public final static int CHANGE_ACTIVE = 0x10;
	public final static int CHANGE_ACKED = 0x20;
	public final static int CHANGE_ENABLED = 0x40;
	public final static int ACK_REQUIRED = 0x80;
	public final static int HMI_CANCEL_BTN = 0x100;
	public final static int HMI_CANCEL_TIME = 0x200;
	
}
