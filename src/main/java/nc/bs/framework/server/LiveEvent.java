/*
 * Immutable, serializable record of one liveness change: an event code, the server instance it
 * concerns and, for a change, the instance that came before.
 */
package nc.bs.framework.server;

import java.io.Serializable;

/**
 * A server stopped (0), started (1), or started again as a new instance (2, old is the one before).
 */
public class LiveEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String[] KINDS = { "stop", "start", "change" };

    private final int event;
    private final ServerInstance instance;
    private final ServerInstance old;

    public LiveEvent(int event, ServerInstance instance, ServerInstance old) {
        this.event = event;
        this.instance = instance;
        this.old = old;
    }

    public int getEvent() {
        return event;
    }

    public ServerInstance getInstance() {
        return instance;
    }

    @Override
    public String toString() {
        // KINDS is indexed by the code, so only 0, 1 and 2 print. Code 2 with old set gives, for
        // example, "change p[id2]@h:1 (was p[id1]@h:1)".
        return KINDS[event] + " " + instance + (old == null ? "" : " (was " + old + ")");
    }
}
