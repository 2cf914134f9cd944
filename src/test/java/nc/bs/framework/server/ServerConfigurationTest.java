/*
 * Checks ServerConfiguration built from server.properties text and a server name. The master= key
 * names the master, each <name>.url key gives a server's dispatcher URL, and the other servers
 * with a URL are peers. Configurations without a master key, or naming only the master, run
 * single, which counts as master with no peers. The last test reads the same text from a temporary
 * nchome, found through system properties.
 */
package nc.bs.framework.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

public class ServerConfigurationTest {

    /**
     * Parses the text as a properties file, so "\n" separates the keys.
     */
    private static ServerConfiguration conf(String name, String text) throws Exception {
        Properties props = new Properties();
        props.load(new StringReader(text));
        return new ServerConfiguration(props, name);
    }

    /**
     * m is the master; p1 and p2 are peers, with p2 on another host.
     */
    private static final String CLUSTER = "master=m\nm.url=http://localhost:9080/ServiceDispatcherServlet\n"
            + "p1.url=http://localhost:9081/ServiceDispatcherServlet\np2.url=http://host2:9082/ServiceDispatcherServlet\n";

    @Test
    public void clusterHasMasterPeersAndEndpoints() throws Exception {
        ServerConfiguration master = conf("m", CLUSTER);
        assertFalse(master.isSingle());
        assertTrue(master.isMaster());
        // assertArrayEquals also checks the order p1, p2.
        assertArrayEquals(new String[] { "p1", "p2" }, master.getPeerServers());

        ServerConfiguration peer = conf("p1", CLUSTER);
        assertFalse(peer.isMaster());
        assertEquals("m", peer.getMasterServerName());
        assertEquals("http://localhost:9080/ServiceDispatcherServlet", peer.getMasterEndpointURL());
        // getAddressOfServer gives only host:port from the URL; a name with no URL gives null.
        assertEquals("host2:9082", peer.getAddressOfServer("p2"));
        assertNull(peer.getAddressOfServer("unknown"));
    }

    @Test
    public void runsSingleWithoutMasterOrPeers() throws Exception {
        // The three inputs are empty text, URLs with no master key, and a master key with only the
        // master's own URL.
        for (String text : new String[] { "", "m.url=http://localhost:9080/x\np1.url=http://localhost:9081/x",
                "master=m\nm.url=http://localhost:9080/x" }) {
            ServerConfiguration single = conf("p1", text);
            assertTrue(text, single.isSingle());
            assertTrue(text, single.isMaster());
            assertEquals(0, single.getPeerServers().length);
        }
    }

    @Test
    public void readsServerPropertiesOfNchome() throws Exception {
        // nchome writes the CLUSTER lines to ierp/bin/server.properties; getServerConfiguration
        // finds that file and this server's name through these two system properties.
        System.setProperty("nc.server.location", stub.TestServers.nchome(CLUSTER.split("\n")).getPath());
        System.setProperty("nc.server.name", "p2");
        ServerConfiguration conf = ServerConfiguration.getServerConfiguration();
        assertFalse(conf.isMaster());
        assertEquals("p2", conf.getServerName());
        // Unlike getAddressOfServer, this returns the full URL, including the path.
        assertEquals("http://host2:9082/ServiceDispatcherServlet", conf.getServerEndpointURL("p2"));
    }
}
