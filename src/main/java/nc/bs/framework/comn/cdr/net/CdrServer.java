/*
 * Accepts listener connections, indexes them by the method keys they registered, and sends each
 * recorded object to listeners whose method and host filters match. run is the accept loop on its
 * own thread, while writeObject2MatchedClients runs on recording threads. The two share
 * allCdrClients and ccsHM, which are changed only inside code synchronized on this server. close
 * sets the stop flag and closes the server socket, which breaks the blocking accept so that the
 * loop can clear all clients and end.
 */
package nc.bs.framework.comn.cdr.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nc.bs.logging.Log;

public class CdrServer implements Runnable {

    private ServerSocket ss = null;
    private int maxClients;

    private ArrayList<CdrClient> allCdrClients = null;
    /**
     * Maps each method key, including *:*:*, to the clients that asked for it; a client with
     * several keys sits in several lists.
     */
    private HashMap<String, ArrayList<CdrClient>> ccsHM = null;

    private final static int SLEEP_TIME = 1000;

    private final static int SUCCESS_ECHO = 0;
    private final static int FAIL_ECHO = 1;

    private volatile boolean stopFlag = false;

    private final Log log = Log.getInstance(CdrServer.class);

    public CdrServer(int port, int mc) throws IllegalArgumentException, IOException {
        ss = new ServerSocket(port);
        allCdrClients = new ArrayList<>();
        ccsHM = new HashMap<>();
        maxClients = mc;
    }

    /**
     * Removes the client from the full list and from every method list, then drops map entries
     * whose list is null or has become empty, so no key is kept without clients.
     */
    public synchronized void removeCdrClient(CdrClient cc) {
        allCdrClients.remove(cc);
        if (null == ccsHM) {
            return;
        }

        // remove through the iterator so the map can be modified while walking it
        Iterator<Map.Entry<String, ArrayList<CdrClient>>> it = ccsHM.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<CdrClient>> entry = it.next();
            ArrayList<CdrClient> ccs = entry.getValue();
            if (null != ccs) {
                if (ccs.contains(cc)) {
                    ccs.remove(cc);
                }
                if (ccs.size() == 0) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }

    /**
     * The list passed in is a fresh copy built by the matching methods, so unregistering a failed
     * client does not shift this loop's indices. A failing client is logged, unregistered and
     * closed, and the rest still receive the object.
     */
    public void writeObject2ClientsArray(Object obj, ArrayList<CdrClient> ccs) throws IOException {
        for (int i = 0; i < ccs.size(); i++) {
            CdrClient cc = ccs.get(i);
            if (null != cc) {
                try {
                    cc.WriteObjectAsByteArray(obj);
                } catch (IOException e) {
                    e.printStackTrace();
                    removeCdrClient(cc);
                    cc.close();
                }
            }
        }
    }

    /**
     * Collects clients under *:*:* first and then those under the exact key; when the key is
     * itself *:*:*, only the first group is returned. The result is a new list, so it can be used
     * outside the lock.
     */
    public synchronized ArrayList<CdrClient> getMatchedClientsByMethodString(String method) {
        ArrayList<CdrClient> ccs = new ArrayList<>();
        ArrayList<CdrClient> tccs = ccsHM.get(RegisterInfo.DEF_METHOD);
        if (null != tccs) {
            ccs.addAll(tccs);
        }
        if (RegisterInfo.DEF_METHOD.equals(method)) {
            return ccs;
        }
        tccs = ccsHM.get(method);
        if (null != tccs) {
            ccs.addAll(tccs);
        }
        return ccs;
    }

    /**
     * Keeps only clients whose registered host list contains the given host string exactly. A null
     * or empty host list never matches, so each listener must name the hosts it wants.
     */
    public ArrayList<CdrClient> getMatchedClientsByIP(ArrayList<CdrClient> pccs, String ip) {
        if (null == pccs) {
            return null;
        }
        ArrayList<CdrClient> tccs = new ArrayList<>();
        log.debug("NC_CDR Size of the given array: " + pccs.size());
        for (int i = 0; i < pccs.size(); i++) {
            CdrClient cc = pccs.get(i);
            log.debug("NC_CDR CDR Client: " + cc);
            RegisterInfo ri = cc.getRegInfo();
            if (null != ri) {
                ArrayList<String> clients = ri.getClients();
                if (null == clients) {
                    continue;
                }
                if (clients.size() == 0) {
                    continue;
                }
                if (clients.contains(ip)) {
                    tccs.add(cc);
                }
            } else {
                continue;
            }
        }
        log.debug("NC_CDR Size of the array after filter: " + tccs.size());
        return tccs;
    }

    private void dispCdrClients(ArrayList<CdrClient> ccs) {
        if (null == ccs) {
            return;
        }
        if (ccs.size() == 0) {
            log.debug("NC_CDR no CDR clients in the given array.");
        }
        for (int i = 0; i < ccs.size(); i++) {
            log.debug(String.format("NC_CDR CdrClient Info[%s]", ccs.get(i)));
        }
    }

    public ArrayList<CdrClient> getMatchedClients(String method, String ip) {
        ArrayList<CdrClient> tccs = null;

        log.debug(String.format("NC_CDR matching clients begins: method[%s], ip[%s]", method, ip));
        tccs = getMatchedClientsByMethodString(method);
        dispCdrClients(tccs);
        tccs = getMatchedClientsByIP(tccs, ip);
        log.debug("NC_CDR matching over.");
        dispCdrClients(tccs);

        return tccs;
    }

    public void writeObject2MatchedClients(Object obj, String method, String ip) throws IOException {
        ArrayList<CdrClient> ccs = getMatchedClients(method, ip);
        writeObject2ClientsArray(obj, ccs);
    }

    /**
     * Indexes the client under each of its method keys. An empty method list first gets *:*:*
     * added in the RegisterInfo itself, so that client receives every method. A null list leaves
     * the client unindexed.
     */
    public void addCC2HashMap(CdrClient cc) {
        RegisterInfo ri = cc.getRegInfo();
        if (null == ri) {
            return;
        }
        ArrayList<String> ms = ri.getMethods();
        if (null == ms) {
            return;
        }
        if (ms.size() == 0) {
            ms.add(RegisterInfo.DEF_METHOD);
        }
        for (int i = 0; i < ms.size(); i++) {
            String method = ms.get(i);
            ArrayList<CdrClient> ccs = ccsHM.get(method);
            if (null == ccs) {
                ccs = new ArrayList<>();
                ccs.add(cc);
                ccsHM.put(method, ccs);
            } else {
                ccs.add(cc);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void run() {
        Socket socket = null;
        ObjectInputStream ois = null;

        // On each pass, stop if flagged; while the client limit is reached, wait one second;
        // otherwise accept one connection and read one registration object from it.
        while (true) {
            try {
                if (stopFlag) {
                    clear();
                    return;
                }

                if (allCdrClients.size() >= maxClients) {
                    Thread.sleep(SLEEP_TIME);
                    continue;
                }

                socket = ss.accept();

                ois = openRegistrationStream(socket.getInputStream());
                Object obj = ois.readObject();
                // A RegisterInfo is registered under the lock and answered with SUCCESS_ECHO;
                // anything else gets FAIL_ECHO and the connection is closed.
                if (obj instanceof RegisterInfo) {
                    CdrClient ncc = new CdrClient((RegisterInfo) obj, socket);
                    synchronized (this) {
                        addCC2HashMap(ncc);
                        allCdrClients.add(ncc);
                    }
                    ncc.WriteObject(SUCCESS_ECHO);
                    // Cleared so that a later IOException does not close a socket that now belongs
                    // to a registered client.
                    socket = null;
                } else {
                    ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
                    oos.writeObject(FAIL_ECHO);
                    oos.flush();
                    oos.close();
                    socket.close();
                }
            } catch (IOException e) {
                log.warn("NC_CDR Exception occurred during listening:", e);
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException ce) {
                    }
                }
            } catch (InterruptedException e) {
                log.warn("NC_CDR Exception occurred during listening:", e);
            } catch (ClassNotFoundException e) {
                log.warn("NC_CDR Exception occurred during listening:", e);
            }
        }
    }

    /**
     * Only RegisterInfo, ArrayList and String can be resolved while reading a registration. Any
     * other class in the incoming bytes fails with InvalidClassException, which the accept loop
     * handles as an IOException by closing the socket.
     */
    private static ObjectInputStream openRegistrationStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(RegisterInfo.class.getName())
                    && !name.equals(ArrayList.class.getName())
                    && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in registration stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Empties the method index and closes every client, but leaves the entries in allCdrClients.
     */
    private synchronized void clear() throws IOException {
        ccsHM.clear();
        for (int i = 0; i < allCdrClients.size(); i++) {
            CdrClient cc = allCdrClients.get(i);
            if (null != cc) {
                cc.close();
            }
        }
    }

    public void close() {
        stopFlag = true;
        try {
            ss.close();
        } catch (IOException e) {
            log.warn("NC_CDR Exception occurred during closing:", e);
        }
    }

}
