package nc.bs.framework.server;

/**
 * The master's register of live servers.
 */
public interface LiveServerManager {
    ServerInstance[] getLiveServers();

    /**
     * A null server throws NullPointerException, which reaches remote callers.
     */
    void registServer(ServerInstance server);

    ServerInstance unregistServer(String server);
}
