package nc.bs.framework.server;

/**
 * Every server's liveness agent: its own instance, and the live events it hears.
 */
public interface LiveServerAgent {
    ServerInstance getServerInstance();

    void notifyLiveEvent(LiveEvent event);

    /**
     * Includes this server's own instance, as RemoteCallTest checks.
     */
    ServerInstance[] getServerInstances();
}
