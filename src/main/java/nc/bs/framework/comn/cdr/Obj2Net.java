/*
 * Holds the one shared CdrServer: initServer creates it and starts its accept loop on a new thread
 * only when none exists, writeObject does nothing until then, and close assumes initServer has
 * already run.
 */
package nc.bs.framework.comn.cdr;

import java.io.IOException;

import nc.bs.framework.comn.cdr.net.CdrServer;

public class Obj2Net {

    public static CdrServer cdrSvr = null;

    public static byte[] lock = new byte[0];

    public static void initServer(int lPort, int maxClients) throws IllegalArgumentException, IOException {
        synchronized (lock) {
            if (null == cdrSvr) {
                cdrSvr = new CdrServer(lPort, maxClients);
                new Thread(cdrSvr).start();
            }
        }
    }

    public static void writeObject(Object obj, String method, String ip) throws IOException {
        if (null == cdrSvr) {
            return;
        }

        cdrSvr.writeObject2MatchedClients(obj, method, ip);
    }

    public static void close() {
        cdrSvr.close();
    }
}
