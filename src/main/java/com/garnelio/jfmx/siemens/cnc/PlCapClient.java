/*
 * Talks to a CNC control over a DDE-style console link. NC variable reads, writes and PI starts
 * share one ConsoleClient conversation held on ncdde/ncu840d. Alarm queries use a second
 * conversation, which setServiceTopic switches to mbdde/alarme on demand. evalDDEVar turns
 * S7-style PLC addresses such as DB10.DBW4 or M10.3 into DDE item paths, while names that start
 * with '/' pass through unchanged. Batch requests join items with '|', replies are split the same
 * way, and convertData turns each field back into a QVariant. Failures come from the console
 * client's last error object through convertError.
 */
package com.garnelio.jfmx.siemens.cnc;

import com.garnelio.jfmx.qt4.QVariant;
import com.garnelio.jfmx.siemens.cnc.pl.ConsoleClient;
import com.garnelio.jfmx.siemens.cnc.sl.SlAlarmInfo;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapError;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapReadSpec;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteResult;
import com.garnelio.jfmx.siemens.cnc.sl.SlCapWriteSpec;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlCapClient implements CapClient {

	/**
	 * dde carries NC variable and PI traffic, and support carries alarm requests; each object is
	 * also the lock for its own exchanges.
	 */
	private ConsoleClient dde,support;

	/**
	 * Timeout in milliseconds, used by getAlarmsCRC. read and write do not use this field; they
	 * substitute 2000 when given 0.
	 */
	protected int timeout=2*1000;
	/**
	 * Splits a message like "Item not found (code: 5)" into the text without trailing spaces and
	 * the code string.
	 */
	private Pattern errorPattern=Pattern.compile("(.*\\S)\\s*\\(code:\\s*(.*)\\)"); 
	private static final String ncService="ncdde";
	private static final String ncTopic="ncu840d";
	
	/**
	 * Captures N from an item ending in "#N]", which is the element count of an array item.
	 */
	private static Pattern arrayPattern=Pattern.compile(".*\\[.*#([0-9]+)\\]");
	/**
	 * Groups: 1 block number, 2 size letter (empty means bit), 3 byte offset, 4 optional ".bit", 5
	 * optional type name after ':', 6 optional array count in brackets.
	 */
	private static Pattern ptDB=Pattern.compile("DB([0-9]+).DB([XBWD]?)([0-9]+)(\\.[0-9]+)?(?:\\:(\\w*)(?:\\[([0-9]+)\\])?)?");
	/**
	 * Same groups as ptDB, except that group 1 is the area letter.
	 */
	private static Pattern ptPlc=Pattern.compile("([AQEIMTZC])([XBWD]?)([0-9]+)(\\.[0-9]+)?(?:\\:(\\w*)(?:\\[([0-9]+)\\])?)?");
	
	/**
	 * SimpleDateFormat is not thread-safe, so parseDate locks on this shared instance.
	 */
	private static SimpleDateFormat df=new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	
	public PlCapClient() {
		this(null, 0);
	}
	
	public PlCapClient(String addr, int port){
		init(addr, port);
	}
	
	/**
	 * Disconnects any existing conversations before replacing both clients.
	 */
	protected void init(String addr, int port) {
		if(dde!=null)dde.ddeDisconnect();
		if(support!=null)support.ddeDisconnect();
		dde=new ConsoleClient(addr,port);
		support=new ConsoleClient(addr,port);
	}
	
	/**
	 * Refuses while connected; otherwise rebuilds both clients for the new address before
	 * connecting.
	 */
	@Override
	public synchronized void connect(String addr, int port) throws IOException {
		if(dde.isConnected())throw new IOException("Already bind");
		init(addr, port);
		connect();
	}
	/**
	 * Only the dde conversation opens here; support connects on its first alarm call through
	 * setServiceTopic.
	 */
	@Override
	public synchronized void connect() throws IOException {
		if(dde.isConnected())throw new IOException("Already bind");
		dde.ddeConnect(ncService, ncTopic);
	}

	@Override
	public synchronized void disconnect() {
		dde.ddeDisconnect();
		dde.destroy();
		support.ddeDisconnect();
		support.destroy();
	}

	@Override
	public synchronized boolean isConnected() {
		return dde.isConnected();
	}

	/**
	 * Queries the conversation info and discards the result, then reports isConnected.
	 */
	@Override
	public synchronized boolean checkConnection() {
		dde.ddeQueryConnectionInfo();
		return isConnected();
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public SlCapReadResult read(String strVarName) throws IOException {
		return read(new SlCapReadSpec(strVarName, 0),0);
	}
	
	@Override
	public SlCapReadResult read(SlCapReadSpec readSpec, int timeout) throws IOException {
		return read(Collections.singletonList(readSpec), timeout).get(0);
	}
	@Override
	public List<SlCapReadResult> read(List<String> varNames) throws IOException {
		Vector<SlCapReadSpec> v=new Vector<>(varNames.size());
		for(String s:varNames)
			v.add(new SlCapReadSpec(s, 0));
		return read(v, 0);
	}
	/**
	 * Each name is resolved to a DDE item, and all items go out in one request such as
	 * "a(|)|b(|)". The reply is split on '|' after one leading '|' is dropped. Fields are consumed
	 * in request order: a scalar takes one field, and an array spec takes array fields wrapped in
	 * a List QVariant. Bit items ('X') become Boolean. If the request fails, every entry gets the
	 * same error result.
	 */
	@Override
	public List<SlCapReadResult> read(List<SlCapReadSpec> varNames,int timeout) throws IOException {
		List<DDEVarSpec> specs=new ArrayList<>(varNames.size());
		for(SlCapReadSpec rs : varNames)
			specs.add(evalDDEVar(rs.getVarName()));
		StringBuffer buf=new StringBuffer();
		for(Iterator<DDEVarSpec> it=specs.iterator();it.hasNext();){
			buf.append(it.next().name);
			buf.append("(|)");
			if(it.hasNext())buf.append("|");
		}
		List<SlCapReadResult> res=new ArrayList<>(varNames.size());
		Iterator<String> data;
		// The request and Data() stay under one lock on dde, so another thread's exchange cannot
		// replace the reply before it is read.
		synchronized (dde) {
			if(!dde.ddeRequest(buf.toString(),(timeout==0?2000:timeout))){
				SlCapError err=convertError(dde);
				for(int i=0;i<varNames.size();i++)
					res.add(new SlCapReadResult(err));
				return res;
			}
			String sd=new String(dde.Data());
			data=Arrays.asList((sd.startsWith("|")?sd.substring(1):sd).split("\\|")).iterator();
		}
		for(DDEVarSpec vs : specs){
			QVariant qv;
			if(vs.array==0){
				qv=convertData(data.next(),vs.plcType=='X');
			}else{
				List<QVariant> l=new Vector<>();
				for(int i=0;i<vs.array;i++)
					l.add(convertData(data.next(),vs.plcType=='X'));
				qv=new QVariant(QVariant.Type.List,l);
			}
			res.add(new SlCapReadResult(qv));
		}
		return res;
	}
	@Override
	public SlCapWriteResult write(String strVarName, QVariant value) throws IOException {
		return write(new SlCapWriteSpec(strVarName, value, 0),0);
	}
	@Override
	public SlCapWriteResult write(SlCapWriteSpec writeSpec, int timeout) throws IOException {
		return write(Collections.singletonList(writeSpec), timeout).get(0);
	}
	@Override
	public List<SlCapWriteResult> write(List<Map.Entry<String, QVariant>> vars) throws IOException {
		Vector<SlCapWriteSpec> v=new Vector<>();
		for(Map.Entry<String, QVariant> e : vars)
			v.add(new SlCapWriteSpec(e.getKey(),e.getValue(),0));
		return write(v,0);
	}
	/**
	 * Builds the item string as read does, plus a value string. Booleans become "1"/"0", a scalar
	 * gets a leading '|' unless it is the only spec, and each array element gets a leading '|'.
	 * One scalar 5 gives "5"; scalars 5 and true give "|5|1". A List value on a scalar item, or an
	 * array value whose size differs from the item count, throws RuntimeException before anything
	 * is sent.
	 */
	@Override
	public List<SlCapWriteResult> write(List<SlCapWriteSpec> varNames,int timeout) throws IOException {
		Map<DDEVarSpec,QVariant> specs=new LinkedHashMap<>(varNames.size());
		for(SlCapWriteSpec rs : varNames)
			specs.put(evalDDEVar(rs.getVarName()),rs.getValue());
		StringBuffer addr=new StringBuffer();
		StringBuffer values=new StringBuffer();
		for(SlCapWriteSpec rs : varNames){
			DDEVarSpec ddeVar=evalDDEVar(rs.getVarName());
			if(addr.length()!=0) addr.append('|');
			addr.append(ddeVar.name);
			addr.append("(|)");
			if(ddeVar.array==0){
				if(rs.getValue().getType()==QVariant.Type.List)
					throw new RuntimeException("Invalid Data");
				if(varNames.size()!=1)
					values.append('|');
				values.append(bool2CStr(rs.getValue().getObject()));
			}else{
				Object list=rs.getValue().getObject();
				if(list instanceof Collection && ((Collection<?>)list).size()==ddeVar.array){
					for(Object obj : (Collection<?>)list)
						values.append("|"+bool2CStr(obj));
				}else{
					throw new RuntimeException("Invalid Data");
				}
			}
		}
		List<SlCapWriteResult> res=new ArrayList<>(varNames.size());
		synchronized (dde) {
			// The success timestamp is the midpoint between the start and end of the poke. All
			// entries share one outcome because the poke is a single exchange.
			long time=System.currentTimeMillis();
			boolean done = dde.ddePoke(addr.toString(),values.toString(),(timeout==0?2000:timeout));
			time=(time+System.currentTimeMillis())/2;
			for(int i=0;i<varNames.size();i++)
				res.add(done?new SlCapWriteResult(new Date(time)):new SlCapWriteResult(convertError(dde)));
		}
		return res;
	}

	@Override
	public SlCapWriteResult piStart(String cmd, String... args) throws IOException {
		return piStart(cmd,Arrays.asList(args),0,0);
	}
	/**
	 * The command path is split at its last '/': the folder part goes first, then the arguments,
	 * then the final segment. So "/dir/CMD" with args a,b sends "PI_START(/dir/,a,b,CMD)". The
	 * timeout is passed on unchanged, and the success timestamp is the midpoint, as in write.
	 */
	@Override
	public SlCapWriteResult piStart(String cmd, List<String> args, int timeout, long flags) throws IOException {
		int idx=cmd.lastIndexOf('/');
		StringBuffer buf=new StringBuffer();
		buf.append("PI_START(");
		buf.append(cmd.substring(0,idx+1));
		for(String s : args)
			buf.append(","+s);
		buf.append(","+cmd.substring(idx+1));
		buf.append(")");
		synchronized (dde) {
			long time=System.currentTimeMillis();
			if(!dde.ddeExecute(buf.toString(),timeout)){
				return new SlCapWriteResult(convertError(dde));
			}else{
				return new SlCapWriteResult(new Date((System.currentTimeMillis()+time)/2));
			}
		}
	}

	/**
	 * Switches support to the alarm topic if needed and parses the reply to alarmSeqNr as an int.
	 * A failed request returns -1, and a non-numeric reply throws NumberFormatException.
	 */
	@Override
	public int getAlarmsCRC() throws IOException {
		synchronized (support) {
			setServiceTopic(support,"mbdde","alarme");
			if(support.ddeRequest("alarmSeqNr",timeout)){
				return Integer.parseInt(new String(support.Data()));
			}else{
				return -1;
			}
		}
	}

	/**
	 * The reply is '#'-separated. Field 0 is the alarm count n, followed by 11 fields per alarm
	 * from 1+i*11; offsets 1, 2, 3, 4 and 8 give id, quality, text, timestamp and clear info. So
	 * alarm 1 reads its id from data[12] and its clear info from data[19]. A failed request yields
	 * an empty list.
	 */
	@Override
	public List<SlAlarmInfo> getAlarms() throws IOException {
		String[] data;
		synchronized (support) {
			setServiceTopic(support,"mbdde","alarme");
			if(!support.ddeRequest("alarmList",2000))return Collections.emptyList();
			data=new String(support.Data()).split("#");
		}
		int n=Integer.parseInt(data[0]);
		List<SlAlarmInfo> alarms=new ArrayList<SlAlarmInfo>(n);
		for(int i=0;i<n;i++){
			int j=i*11;
			SlAlarmInfo al=new SlAlarmInfo();
			alarms.add(al);
			al.setId(Integer.parseInt(data[j+1]));
			al.setQuality(Short.parseShort(data[j+2]));
			String msg=data[j+3];
			// A text that starts with ':' loses it and the surrounding spaces.
			al.setText(msg.startsWith(":")?msg.substring(1).trim():msg);
			al.setTimestamp(parseDate(data[j+4]));
			al.setClearInfo(Integer.parseInt(data[j+8]));
		}
		return alarms;
	}

	/**
	 * An unparseable timestamp becomes Date(0) rather than failing the whole list.
	 */
	private Date parseDate(String s) {
		synchronized (df) {
			try{
				return df.parse(s);
			}catch(Exception ex){
				return new Date(0);
			}
		}
	}
	
	/**
	 * Reconnects only when no info is available or the service or topic differs. The check runs
	 * under cc's lock, so a concurrent caller cannot switch topics in the middle of it.
	 */
	protected void setServiceTopic(ConsoleClient cc,String service,String topic) throws IOException{
		synchronized (cc) {
			String[] current=cc.ddeQueryConnectionInfo();
			if(current==null || !service.equals(current[0]) || !topic.equals(current[1]))
				if(!cc.ddeConnect(service,topic))
					throw new IOException("No Conversation");
		}
	}
	
	private static int arraySize(String item){
		Matcher mtc=arrayPattern.matcher(item);
		if(mtc.matches()){
			return Integer.parseInt(mtc.group(1));
		} else {
			return 0;
		}
	}
	/**
	 * Tries int first, then double, then falls back to the string QVariant. "12" gives Int 12
	 * (Boolean true for a bit item), "1.5" gives Double, and "abc" is kept as text.
	 */
	private QVariant convertData(String s,boolean bit) {
		try{
			int i=Integer.valueOf(s);
			return bit?new QVariant(QVariant.Type.Boolean, i!=0):new QVariant(QVariant.Type.Int, i);
		}catch (Exception e) {
		}
		try{
			return new QVariant(QVariant.Type.Double,Double.valueOf(s));
		}catch (Exception e) {
		}
		return new QVariant(s);
	}
	/**
	 * An error object that is an exception is rethrown as IOException. Anything else is parsed
	 * with errorPattern, and its code goes through Integer.decode, so "0x1F" and "31" both work.
	 * Text that does not match gets code -1.
	 */
	protected SlCapError convertError(ConsoleClient dde) throws IOException{
		Object obj=dde.getLastErrorObject();
		if(obj instanceof IOException){
			throw (IOException)obj;
		} else if(obj instanceof Exception){
			throw new IOException((Exception)obj);
		} else {
			Matcher mtc=errorPattern.matcher(obj.toString());
			if(mtc.matches()){
				return new SlCapError(Integer.decode(mtc.group(2)),mtc.group(1));
			} else {
				return new SlCapError(-1,obj.toString());
			}
		}
	}
	
	/**
	 * Formats a value for a poke: a Boolean as "1"/"0", null as "null", anything else by toString.
	 */
	public static String bool2CStr(Object obj){
		if(obj instanceof Boolean)
			return (Boolean)obj?"1":"0";
		return obj==null?"null":obj.toString();
	}
	/**
	 * Trace: "DB10.DBW4" matches ptDB, giving prefix "/plc/datablock/%s[c10,", type W and index
	 * 4/2 = 2, so the name is "/plc/datablock/word[c10,2]". "M10.3" matches ptPlc with no size
	 * letter and becomes the bit item "/plc/memory/bit[10.3]". A REAL suffix on a D item makes it
	 * a float, and "[4]" appends ",#4" and sets array to 4. Null, empty or ':'-prefixed names
	 * return null; any other name is used verbatim, with its array size taken from arrayPattern.
	 */
	public static DDEVarSpec evalDDEVar(String s){
		if(s==null || s.isEmpty() || s.startsWith(":"))return null;
		char first=s.charAt(0);
		DDEVarSpec vs=new DDEVarSpec();
		if(first!='/'){
			String prefix=null;
			Matcher mtc=ptDB.matcher(s);
			if(mtc.matches()){
				prefix="/plc/datablock/%s[c"+mtc.group(1)+",";
			}else{
	            mtc=ptPlc.matcher(s);
	            if(mtc.matches()){
	            	switch(Character.toUpperCase(mtc.group(1).charAt(0))){
						case 'A':
						case 'Q':
							prefix="/plc/output/%s[";
							break;
						case 'M':
							prefix="/plc/memory/%s[";
							break;
						case 'E':
						case 'I':
							prefix="/plc/input/%s[";
							break;
						case 'T':
							prefix="/plc/s7timer/%s[";
							break;
						case 'C':
						case 'Z':
							prefix="/plc/s7counter/%s[";
							break;
						default:
							break;
					}
	            }   
	        } 
			if(prefix!=null){
	    		vs.plcType=(mtc.group(2).isEmpty())?'X':Character.toUpperCase(mtc.group(2).charAt(0));
	    		if(vs.plcType=='D' && "REAL".equalsIgnoreCase(mtc.group(5))) vs.plcType='R';
	    		String bitN=mtc.group(4);
	    		if(mtc.group(6)==null){
	    			vs.array=0;
	    		}else{
	    			vs.array=Integer.parseInt(mtc.group(6));
	    		}
	    	    vs.name=String.format(prefix, getDDEType(vs.plcType))+getDDEAddr(mtc.group(3),vs.plcType)
	    			+(bitN==null?"":bitN)+(vs.array==0?"":",#"+vs.array)+"]";
	    		return vs;
	    	}
		}
		vs.name=s;
		vs.array=arraySize(s);
		return vs;
	}
	
	static String getDDEType(char plcType){
		switch(plcType){
			case 'X':return "bit";
			case 'B':return "byte";
			case 'W':return "word";
			case 'D':return "doubleword";
			case 'R':return "float";
			default:return "";
		}
	}
	/**
	 * Turns the byte offset into an index in units of the item's size. B and X keep the offset. W,
	 * D and R need offsets divisible by 2, 4 and 4 and are divided by them, so 8 becomes 4, 2 and
	 * 2. A non-numeric or unaligned offset throws RuntimeException.
	 */
	static int getDDEAddr(String plcAddr,char plcType)
	{
		try {
			int i=Integer.parseInt(plcAddr);
			switch(plcType)
			{
				case 'B' : 
					return i;
				case 'W' : 
					if(i%2==0)return i/2;
				case 'D' : 
					if(i%4==0)return i/4;
					break;
				case 'R' : 
					if(i%4==0)return i/4;
					break;
				case 'X' : 
					return i;
			}
		} catch (NumberFormatException e) {
		} 
		throw new RuntimeException("Invalid address:"+plcAddr);
	}
	
	/**
	 * A resolved item: the DDE path, the size letter (X, B, W, D or R for PLC addresses) and the
	 * array element count, which is 0 for a scalar.
	 */
	static class DDEVarSpec{
		String name;
		char plcType;
		int array;
		@Override
		public String toString(){
			return name+"["+array+"]";
		}
	}
	
}
