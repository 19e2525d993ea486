/*
 * Maps each action to a fixed int code. valueOf(int) searches linearly and returns null for any
 * code outside 1 to 7.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * SinuDrive
 */
public enum SlQMdSnxAction {
	AKTDO_ONLY(1),
	AKTCU_ONLY(2),
	ALLCU(3),
	NCK_ONLY(4),
	NCK_AND_AKTCU(5),
	NCK_AND_ALLCU(6),
	ALLCU_PREPARE(7);
	
	public int code;
	
	private SlQMdSnxAction(int code) {
		this.code = code;
	}
	
	public static SlQMdSnxAction valueOf(int code) {
		for (SlQMdSnxAction e : values()) {
			if (e.code == code) {
				return e;
			}
		}
		return null;
	}
	
}
