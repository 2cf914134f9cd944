/*
 * Runs one server, "single", in this JVM with its printed output captured, and queues every event
 * its agent hears. The manager test builds its own LiveServerManagerImpl, yet its events are read
 * from the queue of the running server's agent. It asserts which register and unregister calls
 * cause events and in what order.
 */
package nc.bs.framework.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import nc.bs.framework.common.NCLocator;
import stub.TestServers;

/** A single server in this JVM; the manager rules, heard through its agent. */
public class LiveSingleServerTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final BlockingQueue<LiveEvent> events = new LinkedBlockingQueue<LiveEvent>();

    @BeforeClass
    public static void startSingle() throws Exception {
        // Output is captured before the server starts, so its own start line ends up in out.
        System.setOut(new PrintStream(out, true));
        // no master=: single; the URL only gives the port (with no file at all it would be 9080)
        TestServers.startHere(TestServers.nchome("single.url=" + TestServers.url(9310)), "single");
        ((LiveServerAgentImpl) NCLocator.getInstance().lookup(LiveServerAgent.class)).addLiveEventListener(events::add);
    }

    @Test
    public void singleServerPrintsItsStart() throws Exception {
        // The loop waits up to 50 x 100 ms, about 5 s.
        for (int i = 0; !out.toString().contains("Live event: start single["); i++) {
            assertTrue(i < 50);
            Thread.sleep(100);
        }
    }

    static String next() throws InterruptedException {
        // Returns null after 5 s with no event, so a missing event fails as a null mismatch.
        LiveEvent e = events.poll(5, TimeUnit.SECONDS);
        return e == null ? null : e.toString();
    }

    @Test
    public void managerFiresOnNewChangedAndRemovedOnly() throws Exception {
        LiveServerManagerImpl m = new LiveServerManagerImpl();
        ServerInstance a = new ServerInstance("a", "1", "h:1"), a2 = new ServerInstance("a", "2", "h:1");
        m.registServer(a);
        assertEquals("start " + a, next());
        // Same name and second field, with only the third field different, causes no event; the
        // next event seen is the change.
        m.registServer(new ServerInstance("a", "1", "h:2"));
        // A new second field causes a change, and the event names a as the previous instance.
        m.registServer(a2);
        assertEquals("change " + a2 + " (was " + a + ")", next());
        // An unknown name returns null and causes no event.
        assertNull(m.unregistServer("b"));
        assertSame(a2, m.unregistServer("a"));
        assertEquals("stop " + a2, next());
        // Waits 500 ms to confirm that nothing else was queued, including by the two silent calls
        // above.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
