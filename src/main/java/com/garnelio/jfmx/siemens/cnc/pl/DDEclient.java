/*
 * Declares the DDE-style client contract: connect to a service and topic, run commands that report
 * success as a boolean, read request data through Data and DataSize, and receive advised values
 * through AdviseListener.
 */
package com.garnelio.jfmx.siemens.cnc.pl;

public interface DDEclient {
    byte[] Data();
    int DataSize();

    void init(String addr, int port);
    void destroy();

    boolean ddeConnect(String service, String topic);
    boolean ddeDisconnect();

    boolean ddeExecute(String command, int timeout);
    boolean ddePoke(String item, String data, int timeout);
    boolean ddePoke(String item, byte[] data, int dataLen, int timeout);
    boolean ddeRequest(String item, int timeout);
    boolean ddeAdviseStart(String item, AdviseListener listener, int timeout);
    boolean ddeAdviseStop(String item, int timeout);
    String[] ddeQueryConnectionInfo();

    public String getLastError();
    interface AdviseListener {
        void receiveAdvise(String s);
    }
}
