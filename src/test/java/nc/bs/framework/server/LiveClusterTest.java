/*
 * Runs a two-server cluster: the master in this JVM, with everything it prints captured in out,
 * and peer1 in a child JVM that writes to a file under home. Tests act on peer1 and then poll the
 * captured text for the "Live event:" lines that the master's listener prints. printsAfter counts
 * matches before the action, so earlier prints never satisfy a wait, and neither test relies on
 * the other having run first. Short liveness check timings let the master drop a killed peer
 * within the test's time limit.
 */
package nc.bs.framework.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import nc.bs.framework.common.NCLocator;
import stub.TestServers;

/** Master in this JVM (its printed output captured), peer1 in a child JVM. */
public class LiveClusterTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * These are prefixes of lines printed by the master's event listener; the "[" after the name
     * keeps "peer1" from matching a longer name.
     */
    static final String START = "Live event: start peer1[", STOP = "Live event: stop peer1[",
            CHANGE = "Live event: change peer1[";
    static File home;

    @BeforeClass
    public static void startMaster() throws Exception {
        System.setOut(new PrintStream(out, true));
        // These must be set before startHere, because Server.start reads them with Long.getLong;
        // otherwise the defaults are 3 and 5 minutes.
        System.setProperty("live.checkDelay", "1000");
        System.setProperty("live.checkInterval", "1000");
        home = TestServers.nchome("master=master", "master.url=" + TestServers.url(9300),
                "peer1.url=" + TestServers.url(9301));
        TestServers.startHere(home, "master");
    }

    static int count(String text, String in) {
        // The split uses a limit of -1 so trailing empty pieces are kept. For example "a[x a["
        // splits on "a\[" into "", "x ", "", which gives 3 - 1 = 2 matches, whereas the default
        // limit drops the trailing "" and gives 1. The "[" is escaped because split takes a regex.
        return in.split(text.replace("[", "\\["), -1).length - 1;
    }

    /** Runs the action, then waits until the master has printed the text once more. */
    static <T> T printsAfter(String text, int seconds, Callable<T> action) throws Exception {
        int before = count(text, out.toString());
        T result = action.call();
        // The loop polls every 100 ms, so the timeout is about seconds * 10 tries, and a failure
        // message shows the awaited text.
        for (int i = 0; count(text, out.toString()) == before; i++) {
            assertTrue(text, i < seconds * 10);
            Thread.sleep(100);
        }
        return result;
    }

    static Set<String> liveNames() {
        Set<String> names = new TreeSet<String>();
        // This is the master's own agent, looked up in this JVM. The TreeSet sorts the names, so
        // the string compared is deterministic.
        for (ServerInstance s : ((LiveServerAgent) NCLocator.getInstance().lookup(LiveServerAgent.class))
                .getServerInstances())
            names.add(s.getName());
        return names;
    }

    @Test
    public void masterHearsPeerStartAndStop() throws Exception {
        // startChild returns once port 9301 answers; printsAfter then also waits until the master
        // has printed peer1's start.
        Process p = printsAfter(START, 30, () -> TestServers.startChild(home, "peer1", 9301));
        assertTrue(out.toString().contains("Live event: start master["));
        assertEquals("[master, peer1]", liveNames().toString());
        // peer1 hears events about other servers (a changed master, queued after peer1's start),
        // but not the one about itself: it prints its own start only once
        LiveServerManager m = (LiveServerManager) NCLocator.getInstance().lookup(LiveServerManager.class);
        // Registers master with a different second field and then re-registers the real instance.
        // The awaited peer1 line, whose previous value is master[changed, comes from the second of
        // these changes.
        m.registServer(new ServerInstance("master", "changed", null));
        m.registServer(((LiveServerAgent) NCLocator.getInstance().lookup(LiveServerAgent.class)).getServerInstance());
        // The loop waits up to 300 x 100 ms, about 30 s, for peer1's own output file.
        for (int i = 0; !TestServers.output(home, "peer1").contains("(was master[changed]"); i++) {
            assertTrue(i < 300);
            Thread.sleep(100);
        }
        assertEquals(1, count(START, TestServers.output(home, "peer1")));
        // SIGTERM runs the shutdown hook, as Ctrl-C does
        printsAfter(STOP, 30, () -> {
            p.destroy();
            return p.waitFor();
        });
    }

    @Test
    public void restartOfAListedPeerIsAChangeAndCheckDropsKilledPeer() throws Exception {
        // destroyForcibly skips peer1's shutdown hook, so no stop is sent and the master still
        // lists peer1.
        printsAfter(START, 30, () -> TestServers.startChild(home, "peer1", 9301)).destroyForcibly().waitFor();
        // Since the killed peer1 is still listed, its restart is printed by the master as a
        // change, not a new start.
        Process p = printsAfter(CHANGE, 30, () -> TestServers.startChild(home, "peer1", 9301));
        for (int i = 0; !TestServers.output(home, "peer1").contains(CHANGE); i++) {
            assertTrue(TestServers.output(home, "peer1"), i < 300);
            Thread.sleep(100);
        }
        // The forced kill sends no stop, so only the master's liveness check can drop peer1; that
        // is why the wait is longer.
        printsAfter(STOP, 150, () -> p.destroyForcibly());
        assertEquals("[master]", liveNames().toString());
    }
}
