/*
 * A mutable record of one alarm's fields, each with a getter and setter except params, which has
 * only a getter handing out the live list.
 */
package com.garnelio.jfmx.siemens.cnc.sl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One alarm of the control, as read by SlDataInputStream.readAlarmInfo or PlCapClient.getAlarms.
 */
public class SlAlarmInfo {

	/**
	 * The fields follow the order in which QDataStreamTest writes an alarm record for
	 * readAlarmInfo: id, state, timestamp, quality, category, clearInfo, text, then a count and
	 * that many params.
	 */
	private int id;

	/**
	 * SlAeAlarmStateEnum bits.
	 */
	private int state;

	private Date timestamp;

	private short quality;

	private short category;

	private int clearInfo;

	private String text;

	/**
	 * Never null; readers fill the list in place.
	 */
	private List<String> params = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public short getQuality() {
		return quality;
	}

	public void setQuality(short quality) {
		this.quality = quality;
	}

	public short getCategory() {
		return category;
	}

	public void setCategory(short category) {
		this.category = category;
	}

	public int getClearInfo() {
		return clearInfo;
	}

	public void setClearInfo(int clearInfo) {
		this.clearInfo = clearInfo;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the list itself, not a copy, so anything a caller adds or removes changes this
	 * alarm.
	 */
	public List<String> getParams() {
		return params;
	}

}
