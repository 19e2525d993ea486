package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * Enum for Driver object type. valueOf() method helps to handle Variant member.
 */
public enum SlQMdDrvObjType {
	/**
	 * Codes are not contiguous; 6 has no constant.
	 */
	CU(2), COM(3), DC(4), LM(5), IO_COMP(7);
	
	public int code;
	
	private SlQMdDrvObjType(int code) {
		this.code = code;
	}
	
	/**
	 * Linear lookup by code; returns null for an unknown code, for example 6.
	 */
	public static SlQMdDrvObjType valueOf(int code) {
		for (SlQMdDrvObjType e : values()) {
			if (e.code == code) {
				return e;
			}
		}
		return null;
	}
	
}
