/*
 * Gives a client for a DDE-style service reached over a TCP text protocol. Each command writes one
 * CRLF-terminated line (CONNECT, EXECUTE, POKE, REQUEST, ADVSTART, ADVSTOP or INF) and blocks
 * until the next reply is queued. A daemon Reader thread reads the socket, queues OK and ERROR
 * replies and read failures in ResponseList, and passes ADVISE lines straight to the listener
 * registered for the item. The public commands are synchronized on the client and share one
 * pattern: call repairConnection, clear the queue, write, wait for a reply, and destroy the socket
 * on any exception. Success is returned as a boolean, the failure reason goes to lastError, and
 * REQUEST data goes to data.
 */
package com.garnelio.jfmx.siemens.cnc.pl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleClient  implements DDEclient {
    private Logger logger = Logger.getAnonymousLogger();

    private String address;
    private int port;
    /**
     * The charset for both the writer and the reader, applied when a socket is opened, so a change
     * takes effect only on the next socket.
     */
    private String  encoding="iso8859-1";
    private Socket ddeServer;

    private PrintWriter out;
    private BufferedReader in;
    /**
     * One Runnable is kept for the client's life; each start creates a fresh thread for the
     * current socket's streams.
     */
    private Reader reader = new Reader();
    /**
     * Shared by the Reader thread, which adds to it, and the command thread, which waits on it; it
     * locks on itself rather than on the client.
     */
    private ResponseList _response = new ResponseList();
    /**
     * A synchronized map, because the Reader thread looks items up without holding the client lock
     * while commands change it.
     */
    private Map<String,AdviseListener> listeners = Collections.synchronizedMap(new Hashtable<String,AdviseListener>() );
    /**
     * Set only after a server OK to CONNECT. repairConnection replays this pair on a new socket,
     * and isConnected reports on it.
     */
    private String lastService = null;
    private String lastTopic = null;
    /**
     * Holds either the caught Exception or the text the server sent after ERROR.
     */
    private Object lastError;
    /**
     * Bytes of the last successful REQUEST reply; failed requests leave the previous value in
     * place.
     */
    private byte[] data;

    private static final String R_OK="OK";
    private static final String R_ERROR="ERROR";
    private static final String R_ADVISE="ADVISE";

    private static final String C_CONNECT="CONNECT";
    private static final String C_REQUEST="REQUEST";
    private static final String C_POKE="POKE";
    private static final String C_EXECUTE="EXECUTE";

    private static final String C_ADVSTART="ADVSTART";
    private static final String C_ADVSTOP="ADVSTOP";
    private static final String C_CONNINFO="INF";

    private static final String CRLF="\r\n";

    /**
     * Used both as the socket read timeout and as the time each command waits for its reply.
     */
    private static final int RD_TIMEOUT = 10000;

    /**
     * Stores the target only; the socket is opened by the first command through repairConnection.
     */
    public ConsoleClient(String addr, int p) {
        this.ddeServer = null;
        this.address = addr;
        this.port = p;
        this.data = null;
    }
    public ConsoleClient(){
        this(null,0);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    public void init(String addr, int p) {
        this.address = addr;
        this.port = p;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Opens the socket only when none exists, or when the Reader has stopped on the socket's error
     * or end, then restarts the Reader and replays the last CONNECT. The replayed ddeConnect
     * reenters here and sees a non-null socket, so it does not recurse further.
     */
    private synchronized boolean repairConnection() {
        if( this.ddeServer != null && reader.th == null ) destroy();
        if( this.ddeServer == null ) {
            try {
                this.ddeServer = new Socket(this.address, this.port);
                // With this timeout, readLine throws an InterruptedIOException every 10 s of
                // silence, which the Reader treats as a poll so it can notice stop.
                this.ddeServer.setSoTimeout(RD_TIMEOUT);
                this.out = new PrintWriter(new OutputStreamWriter(ddeServer.getOutputStream(), encoding));
                this.in = new BufferedReader(new InputStreamReader(this.ddeServer.getInputStream(), encoding));
            }
            catch(Exception e) {
                destroy();
                lastError = e;
                return false;
            }
            // Started only after in is assigned, because run reads from it.
            reader.start();
            if( this.lastService != null && this.lastTopic != null) {
                ddeConnect(lastService, lastTopic);
            }

        }
        return true;
    }

    @Override
    public synchronized void destroy() {
        // Only drops the thread reference; the thread exits on its next readLine return or
        // failure, which closing the socket below causes.
        reader.stop();
        _response.clear();
        // The server's advises end with the socket, so their listeners go too and can be started
        // again on the next one.
        listeners.clear();
        try {
            if( this.ddeServer != null ) this.ddeServer.close();
        }
        catch(Exception e) {
            lastError = e;
        }
        this.ddeServer = null;
    }

    /**
     * Reflects the remembered CONNECT, not the socket: it stays true after the Reader has stopped
     * on a lost socket, until destroy or disconnect.
     */
    public synchronized boolean isConnected() {
        return lastService != null && lastTopic != null;
    }

    @Override
    public synchronized boolean ddeConnect(String service, String topic) {
        // Cleared before repairing, so a newly opened socket does not replay the pair being
        // replaced, and a failed connect leaves isConnected false.
        lastService =null;
        lastTopic =null;
        if(!repairConnection() )
            return false;
        try {
            // Clearing first drops stale replies or errors from earlier commands so they are not
            // taken as this command's answer.
            _response.clear();
            out.write(C_CONNECT); out.write(' '); out.write(service); out.write(' ');
            out.write(topic); out.write(CRLF);
            out.flush();
            // Throws IOException "Timeout" after RD_TIMEOUT, or rethrows a read failure queued by
            // the Reader; either lands in the catch, which drops the socket.
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false) {
                lastService = service;
                lastTopic=topic;
                return true;
            }
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }

    @Override
    public synchronized boolean ddeDisconnect() {
        this.lastService=null;
        this.lastTopic=null;
        return true;
    }

    @Override
    public synchronized boolean ddeExecute(String command, int timeout) {
        if(!repairConnection() )
            return false;
        try {
            _response.clear();
            out.write(C_EXECUTE); out.write(' ');
            out.write(command); out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false)
                return true;
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }

    public final synchronized String[] ddeQueryConnectionInfo(){
        return ddeQueryConnectionInfo(true);
    }
    public synchronized  String[] ddeQueryConnectionInfo(boolean repair){
        // With repair false, the request goes out on the current streams without reopening the
        // socket or replaying CONNECT.
        if(repair && !repairConnection() ) return null;
        try{
            _response.clear();
            out.write(C_CONNINFO);
            out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false) {
                // The text after OK is split on spaces and the first two tokens are returned, e.g.
                // "OK a b c" gives {"a","b"}; fewer than two tokens gives null.
                StringTokenizer st = new StringTokenizer(answer.msg, " ");
                if(st.countTokens()<2) return null;
                String ret[] = new String[2];
                ret[0] = st.nextToken();
                ret[1] = st.nextToken();
                return ret;
            }
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return null;
    }


    @Override
    public synchronized boolean ddePoke(String item, String data, int timeout) {
        if(!repairConnection() )
            return false;
        try {
            _response.clear();
            // Item and value go on one line separated by a single space, so the value is the rest
            // of the line after the item.
            out.write(C_POKE); out.write(' ');
            out.write(item); out.write(' ');
            out.write(data); out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false)
                return true;
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }

    @Override
    public boolean ddePoke(String item, byte[] data, int dataLen, int timeout) {
        // The bytes are decoded with the platform default charset, then encoded again by the
        // writer with encoding.
        return ddePoke(item, new String(data,0,dataLen), timeout);
    }

    @Override
    public synchronized boolean ddeRequest(String item, int timeout) {
        if(!repairConnection() )
            return false;
        try {
            _response.clear();
            out.write(C_REQUEST); out.write(' ');
            out.write(item); out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false) {
                // getBytes here uses the platform default charset, not encoding.
                this.data = answer.msg.getBytes();
                return true;
            }
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }

    @Override
    public synchronized boolean ddeAdviseStart(String item, AdviseListener al, int timeout) {
        if(!repairConnection() )
            return false;
        // Only one listener per item. A second start fails without contacting the server until
        // ddeAdviseStop, or the loss of the socket, removes the item.
        if(listeners.containsKey(item)) {
            logger.warning("ConsoleClient("+address+":"+port+").ddeAdviseStart("+item+") existing:"+listeners.get(item));
            lastError = "Already Started";
            return false;
        }
        try {
            _response.clear();
            out.write(C_ADVSTART); out.write(' ');
            out.write(item); out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false) {
                AdviseListener old = listeners.put(item, al);
                if(old != null)
                    logger.warning("ConsoleClient("+address+":"+port+").ddeAdviseStart replacing:"+old);
                return true;
            }
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }
    @Override
    public synchronized boolean ddeAdviseStop(String item, int timeout) {
        if(!repairConnection() )
            return false;
        // Removed before the request, so ADVISE lines for the item stop reaching the listener even
        // if the server answers ERROR or times out.
        listeners.remove(item);
        try {
            _response.clear();
            out.write(C_ADVSTOP); out.write(' ');
            out.write(item); out.write(CRLF);
            out.flush();
            Response answer = _response.next(RD_TIMEOUT);
            if(answer.error == false)
                return true;
            lastError = answer.msg;
        }
        catch(Exception e) {
            lastError = e;
            destroy();
        }
        return false;
    }

    @Override
    public synchronized byte[] Data() { return data; }

    @Override
    public int DataSize() {
        if(data == null) return 0;
        return data.length;
    }

    public String getLastError() { return (lastError == null) ? null : lastError.toString(); }
    public Object getLastErrorObject() { return lastError; }

    private class ResponseList {
        private LinkedList<Object> ll = new LinkedList<Object>();
        public void addOk(String msg) { add(new Response(false, msg)); }
        public void addError(String msg) { add( new Response(true, msg));  }
        public synchronized  void add(Response resp) { ll.add(resp); notifyAll(); }
        public synchronized  void add(Exception e) { ll.add(e); notifyAll(); }
        public synchronized void clear() { ll.clear(); notifyAll(); }
        public synchronized Response next(int timeout) throws Exception  {
            // Waiting against a fixed deadline keeps wakeups from clear or notifyAll from
            // extending the wait: with 10000, a wakeup after 4000 ms waits only 6000 more.
            long deadline = System.currentTimeMillis() + timeout;
            while (ll.isEmpty()) {
                long waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0)
                    throw new IOException("Timeout");

                try {
                    wait(waitTime);
                }
                catch(InterruptedException e) {
                    // An interrupt becomes an error reply rather than an exception, so the caller
                    // records the message and keeps the socket.
                    return new Response(true, e.getMessage());
                }
            }
            Object obj = ll.removeFirst();
            if(obj instanceof Response)
                return (Response)obj;
            else if(obj instanceof Exception)
                throw (Exception)obj;
            return new Response(true, "unknown object:"+obj);
        }
    }

    private class Response {
        boolean error;
        String msg;
        public Response(boolean error, String s){ this.error = error; this.msg = s; }
    }


   /**
    * Keeps reading while th is the running thread, so stop, or a restart with a new thread, makes
    * the old thread leave its loop.
    */
   private class Reader implements Runnable {
       volatile Thread th = null;
       synchronized boolean start(){
           if(th != null ) return false;
           th = new Thread(this);
           // A daemon thread, so a blocked reader does not keep the JVM alive.
           th.setDaemon(true);
           th.start();
           return true;
       }
       synchronized void stop(){
           if(th == null ) return ;
           // Does not interrupt; the thread sees the change after its current read returns, fails
           // or times out.
           th = null;

       }
        @Override
        public void run() {
            while( th == Thread.currentThread() ) {
                String line = null;
                try{
                    line = in.readLine();
                    if(line == null) throw new EOFException("Connection closed by the server");
                }
                catch (InterruptedIOException e){
                    // read timeout: keep polling
                }
                catch(Exception e){
                    // A reader that was stopped, or replaced by the reader of a new socket, leaves
                    // the queue and the thread reference to the new one.
                    if(th != Thread.currentThread()) return;
                    // Queues the failure for the waiting command and then stops, leaving th null
                    // so repairConnection reopens on the next command.
                    _response.add(e);
                    logger.log(Level.INFO, "ConsoleClient("+ConsoleClient.this.address+":"+ConsoleClient.this.port+").readline", e );
                    stop();
                }
                // A timeout or failure leaves line null, so the loop goes back and rechecks th.
                if(line == null) continue;
                // The prefixes are tested in order and the rest is trimmed, e.g. "OK  abc" queues
                // "abc"; lines matching none are ignored.
                if(line.startsWith(R_OK))  {
                    _response.addOk(line.substring(R_OK.length()).trim()) ;
                    continue;
                }
                if(line.startsWith(R_ERROR))  {
                    _response.addError(line.substring(R_ERROR.length()).trim()) ;
                    continue;
                }
                if(line.startsWith(R_ADVISE))  {
                    // For example "ADVISE dir a b" gives item "dir" and value "a b".
                    String l = line.substring(R_ADVISE.length()).trim() ;
                    // With no space, the line holds only the item name, and the listener gets an
                    // empty value.
                    int idx = l.indexOf(' ');
                    String item = (idx < 0)? l: l.substring(0,idx);
                    // Lines for items with no listener are dropped.
                    AdviseListener al = listeners.get(item);
                    if(al != null) {
                        // The listener runs on the Reader thread, so while it works no replies are
                        // read for waiting commands.
                        al.receiveAdvise( (idx < 0)? "": l.substring(idx+1)) ;
                    }
                }
            }
        }

    }

    /**
     * Runs a demo against a server: connect, start an advise, execute a command whose output
     * arrives as advises, wait, then stop and close.
     */
    public static void main(String args[]) throws Exception {
        // The first argument is the address and the second is the port, as in SlHMIClient.main.
        String addr = args.length == 0 ? "203.0.113.10" : args[0];
        int port = (args.length < 2) ? 9000 : Integer.decode(args[1]);
        ConsoleClient cc = new ConsoleClient(addr, port);
        cc.repairConnection();
        System.out.println(cc.ddeConnect("dhserver","result"));
        // The listener is registered before the execute, so the advise lines the command produces
        // are printed during the 10 s sleep.
        cc.ddeAdviseStart("dir", new Tester(),10000);
        cc.ddeExecute("list dir \\mpf.dir", 10000);
        Thread.sleep(10000);
        cc.ddeAdviseStop("dir",10000);
        cc.destroy();

    }

    public static class Tester implements AdviseListener {
        @Override
        public void receiveAdvise(String s) {
            System.out.println("Recv:"+s);
        }

    }
}
