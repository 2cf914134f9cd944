/*
 * Reads the cluster file once and caches the result for the whole JVM. The constructor splits the
 * properties into the master name, a name-to-URL map and the peers other than the master. The
 * query methods then answer from that fixed state, and in single mode each server acts as its own
 * master with no peers.
 */
package nc.bs.framework.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nc.bs.framework.common.RuntimeEnv;

/**
 * The cluster as nchome/ierp/bin/server.properties describes it: master=&lt;name&gt; and one
 * &lt;name&gt;.url=&lt;dispatcher URL&gt; per server. No file, no master, or no server but the master:
 * this server runs single. This server's name is the system property nc.server.name.
 */
public class ServerConfiguration {
    /**
     * Built on the first getServerConfiguration call under the class lock and never reset, so
     * later edits to the file or the property are not seen.
     */
    private static ServerConfiguration configuration;

    private final String serverName;
    private final String master;
    /**
     * Sorted by server name, so the peers array comes out in name order.
     */
    private final Map<String, String> urls = new TreeMap<String, String>();
    /** the servers of the cluster but the master */
    private final String[] peers;

    ServerConfiguration(Properties props, String serverName) {
        this.serverName = serverName;
        this.master = props.getProperty("master");
        for (String key : props.stringPropertyNames()) {
            if (key.endsWith(".url"))
                urls.put(key.substring(0, key.length() - 4), props.getProperty(key).trim());
        }
        List<String> others = new ArrayList<String>(urls.keySet());
        others.remove(master);
        peers = others.toArray(new String[0]);
    }

    public static synchronized ServerConfiguration getServerConfiguration() {
        if (configuration == null) {
            Properties props = new Properties();
            File file = new File(RuntimeEnv.getInstance().getNCHome(), "ierp/bin/server.properties");
            // A missing file leaves the properties empty, so master is null and the server runs
            // single.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    // The failure leaves configuration null, so the next call reads the file
                    // again.
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
            configuration = new ServerConfiguration(props, System.getProperty("nc.server.name", "server"));
        }
        return configuration;
    }

    public boolean isSingle() {
        // For example, master=m with only m.url gives no peers, so the server runs single.
        return master == null || peers.length == 0;
    }

    public boolean isMaster() {
        return isSingle() || master.equals(serverName);
    }

    public String getServerName() {
        return serverName;
    }

    public String getMasterServerName() {
        return isSingle() ? serverName : master;
    }

    public String[] getPeerServers() {
        // Returns a copy, so callers cannot change the shared array.
        return isSingle() ? new String[0] : peers.clone();
    }

    public String getServerEndpointURL(String server) {
        return urls.get(server);
    }

    public String getMasterEndpointURL() {
        return getServerEndpointURL(getMasterServerName());
    }

    public String getAddressOfServer(String server) {
        String url = getServerEndpointURL(server);
        if (url == null)
            return null;
        try {
            URL u = new URL(url);
            return u.getHost() + ":" + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
