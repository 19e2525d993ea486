package com.garnelio.jfmx.siemens.cnc.sl;

/**
 * An error reported by the control: a code and its message.
 */
public class SlCapError {

	private int code;

	private String message;

	public SlCapError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The form "message (code: N)", which PlCapClient's errorPattern reads back.
	 */
	@Override
	public String toString() {
		return message + " (code: " + code + ")";
	}
}
