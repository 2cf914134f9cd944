/*
 * Keeps a table of live servers keyed by server name and spreads membership changes to peer
 * servers and the local agent. registServer and unregistServer update the table under a read-write
 * lock and, only when it actually changes, build a live event that notifyEvent sends to each
 * configured peer through a fixed thread pool and then to the local LiveServerAgent. In a
 * clustered master, or a server with no peers, start launches a thread that registers every peer
 * once and a daemon thread that periodically re-polls each known server and drops those that stop
 * answering.
 */
package nc.bs.framework.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nc.bs.framework.common.NCLocator;
import nc.bs.framework.component.ContextAwareComponent;
import nc.bs.framework.component.ServiceComponent;
import nc.bs.framework.core.ComponentContext;
import nc.bs.framework.core.ComponentMeta;
import nc.bs.framework.remote.RemoteExporter;
import nc.bs.logging.Log;

public class LiveServerManagerImpl implements LiveServerManager, ServiceComponent, ContextAwareComponent {
    private final static Log log = Log.getInstance("nc.bs.framework.server.live");
    private ComponentContext context;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private volatile boolean started;
    /**
     * Guarded by lock; maps a server name to the latest instance seen under that name.
     */
    private Map<String, ServerInstance> liveServerMap;
    /**
     * Cache of agent proxies per server name; entries are never removed, so the same proxy is
     * reused for a name across that server's restarts.
     */
    private Map<String, LiveServerAgent> agentMap = new ConcurrentHashMap();
    private ServerConfiguration configuration;
    /**
     * Defaults in milliseconds: first check 3 min after start, then every 5 min; the second
     * constructor replaces both.
     */
    private long checkInterval = 5 * 60 * 1000;
    private long checkDelay = 3 * 60 * 1000;
    private ExecutorService myPool;
    private LiveServerAgent localAgent;

    public LiveServerManagerImpl() {
        liveServerMap = new HashMap();
        configuration = ServerConfiguration.getServerConfiguration();
    }

    public LiveServerManagerImpl(long checkDelay, long checkInterval) {
        this.checkDelay = checkDelay;
        this.checkInterval = checkInterval;
        liveServerMap = new HashMap();
        configuration = ServerConfiguration.getServerConfiguration();
    }

    public ServerInstance[] getLiveServers() {
        ServerInstance[] ret = null;
        lock.readLock().lock();
        try {
            // One extra slot is reserved for the local instance: with two entries the array has
            // length 3, toArray fills indexes 0 and 1, and index 2 is set below, outside the read
            // lock.
            ret = new ServerInstance[liveServerMap.size() + 1];
            liveServerMap.values().toArray(ret);
        } finally {
            lock.readLock().unlock();
        }
        ret[ret.length - 1] = getLocalAgent().getServerInstance();
        return ret;
    }

    public void registServer(ServerInstance server) {
        lock.writeLock().lock();
        LiveEvent event = null;
        try {
            ServerInstance other = liveServerMap.get(server.getName());
            // Only a new name, or a different instance under a known name, changes the table;
            // re-registering an equal instance sends nothing. A replacement yields code 2 with the
            // old instance, a first registration code 1.
            if (other == null || !other.equals(server)) {
                if (other != null) {
                    event = new LiveEvent(2, server, other);
                } else {
                    event = new LiveEvent(1, server, null);
                }
                liveServerMap.put(server.getName(), server);
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Notifying after the write lock is released keeps remote calls out of the locked section.
        if (event != null) {
            log.debug("Notify LiveEvent: " + event);
            notifyEvent(event);
        }
    }

    public ServerInstance unregistServer(String server) {
        ServerInstance instance = null;
        lock.writeLock().lock();
        try {
            log.debug(server + " now seems to be dead");
            instance = liveServerMap.remove(server);
        } finally {
            lock.writeLock().unlock();
        }
        // Removing an unknown name returns null and sends no event.
        if (instance != null) {
            LiveEvent event = new LiveEvent(0, instance, null);
            log.debug("NotifyEvent---" + event);
            notifyEvent(event);
        }
        return instance;
    }

    public void setComponentContext(ComponentContext context) {
        this.context = context;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void start() throws Exception {
        if (!isStarted()) {
            log.debug("LiveServerManager begin start....");
            this.started = true;
            // started is set before these early returns, so a single-server setup or a non-master
            // with peers counts as started without any threads or pool.
            if (this.configuration.isSingle()) {
                return;
            }
            if (!this.configuration.isMaster()) {
                if (this.configuration.getPeerServers().length > 0) {
                    return;
                }
            }
            Thread initThread = new Thread() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    // Each peer's failure is swallowed so one unreachable peer does not stop
                    // registration of the rest.
                    String[] peers = configuration.getPeerServers();
                    for (String server : peers) {
                        try {
                            LiveServerAgent ls = getLiveServerAgent(server);
                            ServerInstance instance = ls.getServerInstance();
                            registServer(instance);
                        } catch (Exception exp) {
                        }
                    }
                }
            };
            initThread.start();
            // One worker per peer, and at least one, lets notifyEvent reach peers in parallel.
            myPool = Executors.newFixedThreadPool(Math.max(1, this.configuration.getPeerServers().length));
            Thread checkThread = new Thread() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    tsleep(checkDelay);
                    // started is volatile, so a stop ends the loop once the current sleep and pass
                    // complete.
                    while (started) {
                        try {
                            Thread.sleep(checkInterval);
                        } catch (Exception e) {
                            ;
                        }
                        ServerInstance[] sis = getLiveServers();
                        ArrayList<ServerInstance> errorSIS = new ArrayList();
                        ServerInstance si, si1;
                        for (int i = 0; i < sis.length; i++) {
                            si = sis[i];
                            try {
                                // Each listed server, including the local instance at the end of
                                // the list, is asked for its current instance; re-registering it
                                // refreshes the table and raises code 2 if that instance changed.
                                si1 = getLiveServerAgent(si.getName()).getServerInstance();
                                registServer(si1);
                            } catch (Exception exp) {
                                errorSIS.add(si);
                            }
                        }
                        // retry unreachable servers a few times before dropping them
                        for (int i = 0; i < errorSIS.size(); i++) {
                            // Each failed server gets up to five more tries 10 s apart: tries 0 to
                            // 3 fail and sleep, try 4 fails and the server is unregistered, after
                            // about 40 s of waiting.
                            for (int j = 0; j < 5; j++) {
                                try {
                                    si = errorSIS.get(i);
                                    si1 = getLiveServerAgent(si.getName()).getServerInstance();
                                    registServer(si1);
                                    break;
                                } catch (Exception exp) {
                                    if (j == 4) {
                                        si = errorSIS.get(i);
                                        unregistServer(si.getName());
                                        log.error("check thread find the server instance is stopped: " + si
                                                + " cause: " + exp.getMessage());
                                    } else {
                                        tsleep(10 * 1000L);
                                    }
                                }
                            }
                        }
                    }

                };
            };
            checkThread.setName("LiveServerCheckTHRD");
            checkThread.setPriority(Thread.MIN_PRIORITY);
            checkThread.setDaemon(true);
            checkThread.start();
            log.debug("LiveServerManager end start");
        }
    }

    public synchronized void stop() throws Exception {
        if (this.started) {
            log.debug("LiveServerManager begin stop....");
            this.started = false;
            if (this.configuration.isSingle()) {
                return;
            }
            if (!this.configuration.isMaster()) {
                return;
            }
            // Only a clustered master reaches the pool shutdown.
            if (myPool != null) {
                myPool.shutdown();
                myPool = null;
            }
            log.debug("LiveServerManager end stop....");
        }
    }

    private LiveServerAgent getLiveServerAgent(String server) {
        // Double-checked lookup: the lock-free read serves cached proxies, and the agentMap
        // monitor ensures one proxy is exported per name.
        LiveServerAgent admin = agentMap.get(server);
        if (admin == null) {
            synchronized (agentMap) {
                admin = agentMap.get(server);
                if (admin == null) {
                    admin = remoteExport(server);
                    agentMap.put(server, admin);
                }
            }
        }
        return admin;
    }

    private LiveServerAgent remoteExport(String server) {
        String name = LiveServerAgent.class.getName();
        ComponentMeta meta = this.context.getContainer().getMeta(name);
        String targetURL = resolveTargetServerURL(server);
        // The target URL is resolved from the name as given; only afterwards is the "SP" alias
        // replaced by the master server's name for the export call.
        if ("SP".equalsIgnoreCase(server)) {
            server = ServerConfiguration.getServerConfiguration().getMasterServerName();
        }
        return (LiveServerAgent) RemoteExporter.getInstance().export(targetURL, server,
                this.context.getContainer().getName(), name, meta.getInterfaces());
    }

    private String resolveTargetServerURL(String server) {
        ServerConfiguration configuration = ServerConfiguration.getServerConfiguration();
        if ("SP".equalsIgnoreCase(server))
            return configuration.getMasterEndpointURL();
        return configuration.getServerEndpointURL(server);
    }

    private void tsleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception exp) {

        }
    }

    private LiveServerAgent getLocalAgent() {
        // Looked up on first use and then reused.
        if (localAgent == null)
            localAgent = (LiveServerAgent) NCLocator.getInstance().lookup(LiveServerAgent.class);
        return localAgent;

    }

    /**
     * Synchronized, so events are handed out one at a time in call order; in single mode only the
     * local agent is told.
     */
    private synchronized void notifyEvent(final LiveEvent event) {
        final LiveServerAgent localAgent = getLocalAgent();
        if (!configuration.isSingle()) {
            String[] peers = this.configuration.getPeerServers();
            // With a clustered configuration but no pool, the method returns before the local
            // agent is notified.
            if (myPool == null) {
                log.error("LiveServerManager(Fatal): You must start the master server in the first order in a cluster");
                return;
            }
            for (String server : peers) {
                // The server the event is about is not sent its own event.
                if (server.equals(event.getInstance().getName()))
                    continue;
                final String svr = server;
                if (event.getEvent() == 0 && svr.equals(event.getInstance().getName()))
                    continue;                
                // Each peer is tried up to five times, 2 s apart; success sets i to 6 to leave the
                // loop, and after the fifth failure an error is logged only if the peer is still
                // in the live table.
                myPool.submit(new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    public void run() {
                        int i = 0;
                        while (i < 5) {
                            try {
                                LiveServerAgent ls = getLiveServerAgent(svr);
                                ls.notifyLiveEvent(event);
                                i = 6;
                            } catch (Exception exp) {
                                i++;
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                }
                                if (i == 5) {
                                    if (liveServerMap.get(svr) != null) {
                                        log.error("LiveServerManager(Fatal): " + svr + " seems stopped", exp);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        // The local agent hears each event after the peer tasks are submitted, not after they
        // finish.
        localAgent.notifyLiveEvent(event);
    }
}
