/*
 * Declares the operations of a client for a CNC control's variable service. These are connection
 * handling with a default timeout, reading and writing named variables singly or in batches,
 * starting PI commands, and fetching the alarm list and an alarm CRC value. Batch overloads take
 * lists of names, name/value entries or spec objects, and return a list of results.
 */
package com.garnelio.jfmx.siemens.cnc;

import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadSpec;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface CapClient {
	public void connect(String addr, int port) throws IOException;
	public void connect() throws IOException;
	public void disconnect();
	public boolean isConnected();
	/**
	 * Unlike isConnected, this may contact the control first; PlCapClient queries the conversation
	 * before it answers.
	 */
	public boolean checkConnection();

	public int getTimeout();
	public void setTimeout(int timeout);
	

	public SlCapReadResult read(String strVarName) throws IOException;
	/**
	 * In PlCapClient a timeout of 0 on read and write means 2000 ms.
	 */
	public SlCapReadResult read(SlCapReadSpec readSpec,int timeout) throws IOException;
	public List<SlCapReadResult> read(List<String> strVarName) throws IOException;
	public List<SlCapReadResult> read(List<SlCapReadSpec> readSpec,int timeout) throws IOException;
	
	public SlCapWriteResult write(String strVarName,QVariant value) throws IOException;
	public SlCapWriteResult write(SlCapWriteSpec writeSpec,int timeout) throws IOException;
	public List<SlCapWriteResult> write(List<Map.Entry<String,QVariant>> vars) throws IOException;
	public List<SlCapWriteResult> write(List<SlCapWriteSpec> varNames,int timeout) throws IOException;

	public SlCapWriteResult piStart(String cmd,String ...args) throws IOException;
	public SlCapWriteResult piStart(String cmd,List<String> args,int timeout,long flags) throws IOException;

	public int getAlarmsCRC() throws IOException;
	public List<SlAlarmInfo> getAlarms() throws IOException;
}
