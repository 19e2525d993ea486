/*
 * Implements a DDE client that talks to a remote bridge over one TCP socket, framing each request
 * as a big-endian packet. Each public operation first calls repairConnection, which opens the
 * socket lazily and, after a reconnect, replays the last successful connect so the server-side
 * conversation is restored. Every request drains stale input, writes its packet, then reads a
 * two-byte length prefix and the body, whose first short selects an error, ok or data reply.
 * Results stay in shared fields: data holds the last echoed or requested payload and lastError the
 * last failure text. An I/O exception closes and nulls the socket so that the next call
 * reconnects.
 */
package com.garnelio.jfmx.siemens.cnc.pl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * One instance owns one socket, its streams and the result fields, so a request and the read of
 * its reply must not interleave with another call on the same instance.
 */
public class NetDDE implements DDEclient {
	/**
	 * Command codes are written as the second short of each request packet; the R_ codes below are
	 * the first short of a reply body.
	 */
	private static final short C_ECHO	= 0x00;
	private static final short C_CONNECT	= 0x01;
	private static final short C_DISCONNECT	= 0x02;
	private static final short C_POKE	= 0x03;
	private static final short C_REQUEST	= 0x04;
	private static final short C_EXECUTE	= 0x05;
	/**
	 * The log commands are sent as a bare short, without the length prefix the other commands use.
	 */
	private static final short C_GETLOG 	= 98;
	private static final short C_DELLOG 	= 99;
	private static final short R_ERROR	= 0x01;
	private static final short R_OK		= 0x02;
	private static final short R_DATA	= 0x03;
	/**
	 * Size of the output buffer, so a packet up to this size leaves in one flush; also the receive
	 * buffer for the log commands.
	 */
	private static final int   MAXPACKETSIZE=1024;
	/**
	 * Read timeout in milliseconds for replies to ordinary requests; the timeout argument of poke,
	 * request and execute is sent to the server instead.
	 */
	private static final int SOCK_TIMEOUT = 5000;
	
	private String address;
	private int port;
	private Socket ddeServer = null;
	private InputStream in;
	private DataOutputStream out;
	/**
	 * Set only after an R_OK reply to a connect and cleared at the start of every connect or
	 * disconnect; repairConnection replays them after a reconnect.
	 */
	private String lastService=null;
	private String lastTopic  =null;
	
	/**
	 * Payload of the last successful echo or request, read through Data and DataSize.
	 */
	private byte[] data;
	private String lastError;
	
	public NetDDE(String addr, int p) {
		address = addr;
		port    = p;
		data    = null;
	}
	
	/**
	 * Address and port are supplied later through init.
	 */
	public NetDDE() {
		address = null;
		port    = 0;
		data    = null;
	}
	
	/**
	 * Takes effect only on the next reconnect, because an already open socket is kept.
	 */
	public void init(String addr, int p) {
		address = addr;
		port    = p;
	}
	
	/**
	 * Returns true at once when a socket exists; otherwise it opens one, and on failure it records
	 * the exception text and leaves the socket null so that the next call retries.
	 */
	private boolean repairConnection() {
		if (ddeServer == null) {
			try {
				ddeServer = new Socket(address, port);
				out = new DataOutputStream (
					new BufferedOutputStream(ddeServer.getOutputStream(), MAXPACKETSIZE));
				in = ddeServer.getInputStream();
			} catch (Exception e) {
				lastError = e.toString();
				ddeServer = null;
				return false;
			}
			// ddeConnect calls repairConnection again, but the socket is set by now, so there is
			// no recursion; its result is ignored, and on failure the remembered service and topic
			// end up cleared.
			if (lastService!=null && lastTopic!=null)
				ddeConnect(lastService, lastTopic);
		}
		return true;
	}
	
	/**
	 * Keeps lastService and lastTopic, so a later call reconnects and reopens the same
	 * conversation.
	 */
	public void destroy() {
		try {
			if (ddeServer != null)
				ddeServer.close();
		} catch (Exception e) {
			lastError = e.toString();
		}
		ddeServer = null;
	}
	
	/**
	 * Sends msg and, on a data reply, stores the returned bytes in data.
	 */
	public boolean echo(String msg) {
		if (!repairConnection()) return false;
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			// The length counts the whole packet: two bytes of length, two of command, four of
			// string length, the characters and the terminator; "hi" gives 8 + 3 = 11.
			out.writeShort(8 + msg.length()+1);
			out.writeShort(C_ECHO);
			out.writeInt(msg.length()+1);
			out.write(msg.getBytes());
			out.writeByte(0);
			out.flush();
			
			// A timed-out read throws SocketTimeoutException, a subclass of
			// InterruptedIOException, which is caught below.
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			// The prefix includes its own two bytes, so a prefix of 6 leaves a body of 4 to read.
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			// Reads one byte at a time so that a reply split over several TCP segments is
			// assembled in full.
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_DATA:
					// A data reply carries an int length and then the bytes; comparing it with the
					// bytes left rejects a length larger than the body.
					int echoLen = dis.readInt();
					if (echoLen < 0 || echoLen > dis.available()) {
						lastError = "Invalid data length";
						return false;
					}
					data = new byte[ echoLen ];
					dis.read(data);
					return true;
				
				default:
					lastError = "Bad Answer in DDE Echo";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * An exception inside echo nulls the socket and makes this return null; a timeout or an error
	 * reply leaves the socket set and the pair is returned.
	 */
	public String[] ddeQueryConnectionInfo() {
		if (lastService!=null && lastTopic!=null) {
			echo(""); // refresh connection
			if (ddeServer != null)
				return new String[] {lastService, lastTopic};
		}
		return null;
	}

	public boolean ddeConnect(String service, String topic) {
		// Cleared first so that a failed connect leaves nothing for repairConnection to replay.
		lastService = null;
		lastTopic   = null;
		if (!repairConnection()) return false;
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			// Two length-prefixed strings; service "svc" and topic "t" give 8 + 4 + 4 + 2 = 18.
			out.writeShort(8 + service.length()+1 + 4 + topic.length()+1);
			out.writeShort(C_CONNECT);
			out.writeInt(service.length()+1);
			out.write(service.getBytes());
			out.writeByte(0);
			out.writeInt(topic.length()+1);
			out.write(topic.getBytes());
			out.writeByte(0);
			out.flush();
			
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				// Only an ok reply records the pair for later reconnects.
				case R_OK:
					lastService = service;
					lastTopic   = topic;
					return true;
				
				default:
					lastError = "Bad Answer in DDE Poke";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * Clears the remembered pair before sending, so a later reconnect does not reopen the
	 * conversation even if this call fails.
	 */
	public boolean ddeDisconnect() {
		lastService = null;
		lastTopic   = null;
		if (!repairConnection()) return false;
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			// The packet is just the length and the command, four bytes in all.
			out.writeShort(4);
			out.writeShort(C_DISCONNECT);
			out.flush();
			
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_OK:
					return true;
				
				default:
					lastError = "Bad Answer in DDE Poke";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	public boolean ddePoke(String item, String data, int timeout) {
		// dataLen is the byte count of the encoded text, which exceeds its char count for
		// multi-byte characters.
		byte[] bytes = data.getBytes();
		return ddePoke(item, bytes, bytes.length, timeout);
	}
	
	public boolean ddePoke(String item, byte[] data, int dataLen, int timeout) {
		if (!repairConnection()) return false;
		// dataLen may be shorter than the array, and then only the first dataLen bytes are sent.
		if (data.length < dataLen) {
			lastError = "Invalid data length";
			return false;
		}
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			// Item "x" with three data bytes gives 8 + 2 + 4 + 4 + 4 = 22: item length, item and
			// zero, data length, data and zero, and the trailing timeout.
			out.writeShort(8 + item.length()+1 + 4 + dataLen+1 + 4);
			out.writeShort(C_POKE);
			out.writeInt(item.length()+1);
			out.write(item.getBytes());
			out.writeByte(0);
			out.writeInt(dataLen+1);
			out.write(data, 0, dataLen);
			out.writeByte(0);
			// The caller's timeout travels to the server; the local wait for the reply still uses
			// SOCK_TIMEOUT.
			out.writeInt(timeout);
			out.flush();
			
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_OK:
					return true;
				
				default:
					lastError = "Bad Answer in DDE Poke";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * On success the item's value is left in data for Data to return.
	 */
	public boolean ddeRequest(String item, int timeout) {
		if (!repairConnection()) return false;
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			out.writeShort(8 + item.length()+1 + 4);
			out.writeShort(C_REQUEST);
			out.writeInt(item.length()+1);
			out.write(item.getBytes());
			out.writeByte(0);
			out.writeInt(timeout);
			out.flush();
			
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_DATA:
					int dataLen = dis.readInt();
					if (dataLen < 0 || dataLen > dis.available()) {
						lastError = "Invalid data length";
						return false;
					}
					data = new byte[ dataLen ];
					dis.read(data);
					return true;
				
				default:
					lastError = "Bad Answer in DDE Request";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * Succeeds only on an ok reply; a data reply counts as a bad answer.
	 */
	public boolean ddeExecute(String command, int timeout) {
		if (!repairConnection()) return false;
		
		try {
			while (in.available() > 0) in.read(); // empty socket buffer
			
			out.writeShort(8 + command.length()+1 + 4);
			out.writeShort(C_EXECUTE);
			out.writeInt(command.length()+1);
			out.write(command.getBytes());
			out.writeByte(0);
			out.writeInt(timeout);
			out.flush();
			
			ddeServer.setSoTimeout(SOCK_TIMEOUT);
			byte[] buffer = new byte[2];
			try {
				in.read(buffer);
			} catch (InterruptedIOException e) {
				lastError = "Timeout";
				return false;
			}
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, 2));
			short size = (short) (dis.readShort()-2);
			
			buffer = new byte[size];
			for (int i=0; i<size; i++) {
				try {
					buffer[i] = (byte)in.read();
				} catch (InterruptedIOException e) {
					lastError = "Buffer too short";
					return false;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[size-2]; // last char is zero
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_OK:
					return true;
				
				default:
					lastError = "Bad Answer in DDE Request";
			}
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * Returns the stored array itself; a failed call keeps the previous value, and the next
	 * successful echo or request replaces it.
	 */
	public byte[] Data(){ return data; }
	public int    DataSize(){  if (data==null) return 0; return data.length; }
	public String getLastError(){ return lastError; }
	
	/**
	 * Advise loops are not supported: both calls return false and the listener is ignored.
	 */
	public boolean ddeAdviseStart (String item, AdviseListener listener, int timeout) {
		return false;
	}
	
	public boolean ddeAdviseStop  (String item, int timeout) {
		return false;
	}
	
	/**
	 * Sends the bare log command and writes each data reply to the file until an ok reply ends the
	 * transfer, using the caller's timeout for every read.
	 */
	protected boolean getServerLog(String filename, int timeout) {
		if (!repairConnection()) return false;
		
		FileOutputStream fout = null;
		try {			
			out.writeShort(C_GETLOG);
			out.flush();
			
			ddeServer.setSoTimeout(timeout);
			byte[] buffer = new byte[MAXPACKETSIZE];
			fout = new FileOutputStream(filename);
			boolean eot = false;
			while (!eot) {
				// Each read is parsed as one reply that starts with its code, with no length
				// prefix.
				int size = in.read(buffer);

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, size));
				short answer = dis.readShort();
				switch (answer) {
					case R_ERROR:
						byte[] errorBytes = new byte[size];
						dis.read(errorBytes);
						lastError = C2Java(errorBytes);
						return false;
						
					case R_OK:
						eot = true;
						break;
					
					case R_DATA:
						// tmp is sized to the whole chunk, but read returns only the bytes after
						// the two-byte code, and only those are written.
						byte[] tmp = new byte[size];
						size = dis.read(tmp);
						fout.write(tmp, 0, size);
						break;
					
					default:
						lastError = "Bad Answer getServerLog";
						return false;
				}
			}
			fout.close();
			return true;
			
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
			return false;
		} finally {
			// Closes the file on the error returns too; a second close does nothing.
			try{if (fout != null) fout.close();} catch (Exception e1){}
		}
	}
	
	/**
	 * Sends the bare delete command and parses one reply from the start of a single read.
	 */
	protected boolean deleteServerLog(int timeout) {
		if (!repairConnection()) return false;
		
		try {
			out.writeShort(C_DELLOG);
			out.flush();
			
			ddeServer.setSoTimeout(timeout);
			byte[] buffer = new byte[MAXPACKETSIZE];
			
			in.read(buffer);
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, MAXPACKETSIZE));
			short answer = dis.readShort();
			switch (answer) {
				case R_ERROR:
					byte[] errorBytes = new byte[MAXPACKETSIZE];
					dis.read(errorBytes);
					lastError = C2Java(errorBytes);
					return false;
					
				case R_OK:
					return true;
				
				default:
					lastError = "Bad Answer getServerLog";
			}
			
		} catch (Exception e) {
			lastError = e.toString();
			try{ddeServer.close();} catch (Exception e1){}
			ddeServer=null;
		}
		return false;
	}
	
	/**
	 * Decodes with the platform charset and cuts at the first zero character, which must be
	 * present; {'o','k',0} gives "ok".
	 */
	protected static String C2Java(byte[] data) {
		String tmp = new String(data);
		int i = tmp.indexOf(0);
		return (tmp.substring(0,i));
	}
	
	public static void main(String[] argv) {
	}
}
