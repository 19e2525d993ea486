/*
 * Adds the QVariant to write to the variable name and flags that it inherits from SlCapReadSpec.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

import com.garnelio.jfmx.qt4.QVariant;

public class SlCapWriteSpec extends SlCapReadSpec {
	
	private QVariant value;
	
	public SlCapWriteSpec(String varName, QVariant value, int flags) {
		super(varName, flags);
		this.value = value;
	}

	public QVariant getValue() {
		return value;
	}

	public void setValue(QVariant value) {
		this.value = value;
	}
	
}
