/*
 * Represents the local server in the live-server group: it builds this server's instance record,
 * announces start and stop to a LiveServerManager, and fans incoming live events out to registered
 * listeners. notifyServerStart reads the manager's live list, derives a start event, delivers it
 * locally through notifyLiveEvent and then registers with the manager. notifyServerStop delivers a
 * stop event and then unregisters by name. The listener list is shared by the add, remove and
 * notify methods and is guarded by its own monitor, while each listener callback runs as a task
 * handed to the ExecutorManager.
 */
package nc.bs.framework.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nc.bs.framework.execute.ExecutorManager;
import nc.bs.logging.Log;

public class LiveServerAgentImpl implements LiveServerAgent {
    private final static Log log = Log.getInstance("nc.bs.framework.server.live");
    private LiveServerManager lsManager;
    private ServerInstance instance;
    private List<LiveEventListener> listeners;
    private ExecutorManager em;

    public LiveServerAgentImpl(LiveServerManager lsManager, ExecutorManager em) {
        // The name defaults to "server" when the nc.server.name property is unset; the random UUID
        // gives each construction its own id, so two instances with one name can still carry
        // different ids.
        String server = System.getProperty("nc.server.name", "server");
        String address = ServerConfiguration.getServerConfiguration().getAddressOfServer(server);
        instance = new ServerInstance(server, UUID.randomUUID().toString(), address);
        this.lsManager = lsManager;
        this.listeners = new ArrayList();
        this.em = em;
    }

    public ServerInstance getServerInstance() {
        return this.instance;
    }

    private void tsleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception exp) {

        }
    }

    public void notifyLiveEvent(final LiveEvent event) {
        log.debug("LiveEvent--- " + event);
        LiveEventListener[] listenerArray = null;
        synchronized (listeners) {
            // Snapshotting under the lock lets listeners be added or removed while an event is
            // being dispatched, and keeps the lock free during the callbacks.
            listenerArray = listeners.toArray(new LiveEventListener[0]);
        }
        // If startExecute throws, the error is logged and the remaining listeners in the snapshot
        // get no task for this event.
        try {
            for (final LiveEventListener l : listenerArray) {
                em.startExecute(new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    public void run() {
                        l.onEvent(event);
                    }
                });
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    public void addLiveEventListener(LiveEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeLiveEventListener(LiveEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void notifyServerStart() {
        log.debug("LiveServerAgent begin start...");
        int errorcount = 0;

        ServerInstance[] instances = null;
        // Retries without limit, once a second, until the manager answers, so start blocks here
        // while the manager is unreachable.
        while (true) {
            try {
                instances = lsManager.getLiveServers();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        LiveEvent event = null;
        for (int i = 0; i < instances.length; i++) {
            ServerInstance other = instances[i];
            // A live entry with this server's name that is not equal to this instance yields event
            // code 2 paired with that entry; if several match, the last one wins, and with no
            // match code 1 is sent with no peer.
            if (other.getName().equals(instance.getName()) && !other.equals(instance)) {
                if (other != null) {
                    event = new LiveEvent(2, instance, other);
                }
            }
        }
        if (event == null) {
            event = new LiveEvent(1, instance, null);
        }
        notifyLiveEvent(event);
        while (true) {
            try {
                lsManager.registServer(instance);
                break;
            } catch (Exception e) {
                // errorcount is compared before it is incremented, so failures 1 to 6 each sleep 5
                // s and the seventh failure logs and gives up: at most seven attempts with about
                // 30 s of waiting.
                if (errorcount++ <= 5) {
                    tsleep(5000);
                } else {
                    log.error("can't connect to master, check whether it is started", e);
                    break;
                }
            }
        }
        log.debug("LiveServerAgent end start");
    }

    public void notifyServerStop() {
        log.debug("LiveServerAgent begin stop...");
        int errorcount = 0;
        // Code 0 marks the stop, and listeners hear it before the manager is told.
        LiveEvent event = new LiveEvent(0, this.instance, null);
        notifyLiveEvent(event);

        while (true) {
            try {
                lsManager.unregistServer(instance.getName());
                break;
            } catch (Exception e) {
                // Same bound as in start: up to seven unregister attempts, then log and give up.
                if (errorcount++ <= 5) {
                    tsleep(5000);
                } else {
                    log.error("can't connect to master, check whether it is started", e);
                    break;
                }
            }
        }
        log.debug("LiveServerAgent end stop");
    }

    public ServerInstance[] getServerInstances() {
        return lsManager.getLiveServers();
    }
}
