/*
 * Runs server x in this JVM and calls it remotely through RemoteResolverImpl, comparing answers
 * with the ServerInstance got in-process from NCLocator. The tests cover listing instances,
 * exceptions crossing the wire, metas written to and read back from a .umv file, a RemoteExporter
 * proxy, and the absence of a call log without a CDR config.
 */
package nc.bs.framework.comn;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import nc.bs.framework.common.NCLocator;
import nc.bs.framework.comn.cli.*;
import nc.bs.framework.exception.ComponentNotFoundException;
import nc.bs.framework.remote.RemoteExporter;
import nc.bs.framework.server.*;
import stub.IMetaVersionService;
import stub.TestServers;

public class RemoteCallTest {
    static final ClientCommunicator CC = new JavaURLCommunicator();
    static final String URL = TestServers.url(9210), AGENT = LiveServerAgent.class.getName();
    static File home;
    static ServerInstance local;

    @BeforeClass
    public static void start() throws Exception {
        home = TestServers.nchome("master=x", "x.url=" + URL);
        TestServers.startHere(home, "x");
        local = ((LiveServerAgent) NCLocator.getInstance().lookup(AGENT)).getServerInstance();
    }

    /**
     * Builds a new resolver on each call, for module "server".
     */
    static Object lookup(ClientCommunicator cc, String name) {
        return new RemoteResolverImpl(cc, URL, "server").lookup(name);
    }

    @Test
    public void looksUpAgentAndListsLiveInstances() {
        LiveServerAgent agent = (LiveServerAgent) lookup(CC, AGENT);
        assertTrue(Arrays.asList(agent.getServerInstances()).contains(local));
    }

    @Test
    public void unknownNameAndServiceExceptionReachTheCaller() {
        try {
            lookup(CC, "no.such.Service");
            fail();
        } catch (ComponentNotFoundException e) {
        }
        // The NullPointerException thrown on the server reaches the caller as the same type.
        try {
            ((LiveServerManager) lookup(CC, LiveServerManager.class.getName())).registServer(null);
            fail();
        } catch (NullPointerException e) {
        }
    }

    @Test
    public void metasLookedUpAreReadBackFromUmvFile() throws Exception {
        // Clears nc.run.side and points client.code.dir at an empty temp dir, where the file named
        // after the IMetaVersionService version appears.
        System.clearProperty("nc.run.side");
        File dir = Files.createTempDirectory("client").toFile();
        System.setProperty("client.code.dir", dir.getPath());
        lookup(CC, AGENT);
        File umv = new File(dir, ((IMetaVersionService) NCLocator.getInstance().lookup("IMetaVersionService"))
                .getVersion() + ".umv");
        // Waits up to 50 × 100 ms for the file to hold the agent's meta.
        for (int i = 0; i < 50 && !(umv.exists() && new String(Files.readAllBytes(umv.toPath())).contains(AGENT)); i++)
            Thread.sleep(100); // the resolver writes the file in the background
        List<Object> calls = new ArrayList<Object>();
        // Records each call and passes it to CC unchanged.
        LiveServerAgent agent = (LiveServerAgent) lookup((ii, url) -> {
            // a meta lookup by its name, any other call by the module that its meta names
            calls.add(ii.getMethodName().equals("lookup") ? ii.getParameters()[0] : ii.getModule());
            return CC.request(ii, url);
        }, AGENT);
        // No "lookup" of AGENT is recorded, so the new resolver took the agent's meta from the
        // file.
        assertEquals(local, agent.getServerInstance());
        // getVersion, then the agent's call through the meta read back
        assertEquals(Arrays.asList("IMetaVersionService", "server", "server"), calls);
    }

    @Test
    public void exportedProxyReachesTheServersAgent() {
        assertEquals(local, ((LiveServerAgent) RemoteExporter.getInstance().export(URL, "x", "server", AGENT,
                new Class[] { LiveServerAgent.class })).getServerInstance());
    }

    @Test
    public void callsAreAnsweredAndNotRecordedWithoutCdrConf() {
        assertEquals(local, ((LiveServerAgent) lookup(CC, AGENT)).getServerInstance());
        // Without cdr-conf.properties, no nclogs dir is created in this home.
        assertFalse(new File(home, "nclogs").exists());
    }
}
