package nc.bs.framework.remote;

import nc.bs.framework.comn.cli.JavaURLCommunicator;
import nc.bs.framework.comn.cli.ServiceProxyFactoryImpl;

/**
 * Makes a proxy that calls a component of another server through its dispatcher URL.
 */
public class RemoteExporter {
    private static final RemoteExporter instance = new RemoteExporter();

    public static RemoteExporter getInstance() {
        return instance;
    }

    /**
     * A new proxy per call; each call on interfaces goes to component name of module at url.
     */
    public Object export(String url, String server, String module, String name, Class[] interfaces) {
        return new ServiceProxyFactoryImpl().create(interfaces, url, new JavaURLCommunicator(), module, name);
    }
}
