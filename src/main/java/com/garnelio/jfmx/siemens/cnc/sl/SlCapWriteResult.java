package com.garnelio.jfmx.siemens.cnc.sl;

import java.util.Date;

/**
 * Result to a "write" command
 * Provides the result of this request just after the Write() call,
 * as (Qt) QDateTime point in time or a (SL) SlCapError in case of error.
 * The replied value is the actual set to Date time stamp.
 *
 */
public class SlCapWriteResult extends SlCapGenericResult<Date> {

	/**
	 * The value is the timestamp actually applied by the write; when the write fails, the error is
	 * set instead.
	 */
	public SlCapWriteResult(Date value) {
		super(value);
	}

	public SlCapWriteResult(SlCapError error) {
		super(error);
	}

}
