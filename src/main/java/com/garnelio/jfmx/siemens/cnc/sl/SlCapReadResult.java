package com.garnelio.jfmx.siemens.cnc.sl;

import com.garnelio.jfmx.qt4.QVariant;

/**
 * Reply Result to a "read" command
 *
 */
public class SlCapReadResult extends SlCapGenericResult<QVariant> {

	/**
	 * Either a QVariant value or an error is held, never both.
	 */
	public SlCapReadResult(QVariant value) {
		super(value);
	}

	public SlCapReadResult(SlCapError error) {
		super(error);
	}

}
