/*
 * Runs the CDR recorder in network mode on port 6001. A listener connects, sends a registration
 * and reads back an int: 0 when accepted, 1 when the object is not a RegisterInfo. It then
 * receives each matching round as a byte array holding a serialized Round. The second test checks
 * that close stops CdrServer's accept loop and releases its port.
 */
package nc.bs.framework.comn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import nc.bs.framework.comn.cdr.Round;
import nc.bs.framework.comn.cdr.net.CdrServer;
import nc.bs.framework.comn.cdr.net.RegisterInfo;
import nc.bs.framework.comn.cli.JavaURLCommunicator;
import nc.bs.framework.comn.cli.RemoteResolverImpl;
import nc.bs.framework.server.LiveServerAgent;
import stub.TestServers;

public class CdrNetTest {
    static final String AGENT = LiveServerAgent.class.getName();

    /**
     * Writes the registration first, then builds the ObjectInputStream, whose constructor blocks
     * until the server's stream header arrives.
     */
    static ObjectInputStream listen(Socket s, Object registration, int echo) throws Exception {
        new ObjectOutputStream(s.getOutputStream()).writeObject(registration);
        ObjectInputStream in = new ObjectInputStream(s.getInputStream());
        assertEquals(echo, in.readObject());
        return in;
    }

    static String method(ObjectInputStream in) throws Exception {
        Round r = (Round) new ObjectInputStream(new ByteArrayInputStream((byte[]) in.readObject())).readObject();
        return r.getInvocationInfo().getServicename() + ":" + r.getInvocationInfo().getMethodName();
    }

    @Test
    public void matchingListenersGetTheRoundsOfCalls() throws Exception {
        String url = TestServers.url(9212);
        File home = TestServers.nchome("master=x", "x.url=" + url);
        TestServers.write(new File(home, "ierp/bin/cdr-conf.properties"), "CdrStartup=true",
                "CdrMode=RequestResult", "WriteMode=NetWork", "ListenPort=6001", "MaxListenerCount=10");
        TestServers.startHere(home, "x");
        RemoteResolverImpl resolver = new RemoteResolverImpl(new JavaURLCommunicator(), url, "server");
        LiveServerAgent agent = (LiveServerAgent) resolver.lookup(AGENT); // starts the CDR server

        // all keeps the default method filter, one swaps it for a single service:module:method
        // entry, and otherIP names a client other than localhost.
        RegisterInfo all = new RegisterInfo(), one = new RegisterInfo(), otherIP = new RegisterInfo();
        all.addClient("127.0.0.1");
        one.addClient("127.0.0.1");
        one.removeMethod(RegisterInfo.DEF_METHOD);
        one.addMethod(AGENT + ":server:getServerInstance");
        otherIP.addClient("10.1.2.3");
        Socket s2, s3;
        ObjectInputStream allIn = listen(new Socket("localhost", 6001), all, 0);
        ObjectInputStream oneIn = listen(s2 = new Socket("localhost", 6001), one, 0);
        listen(s3 = new Socket("localhost", 6001), otherIP, 0);
        // A String is refused with 1, and its stream is then closed.
        ObjectInputStream stringIn = listen(new Socket("localhost", 6001), "a String", 1);
        agent.getServerInstance();
        resolver.lookup("IMetaVersionService");

        assertEquals(AGENT + ":getServerInstance", method(allIn));
        // The lookup is recorded under the service name RemoteMetaContext.server.
        assertEquals("nc.bs.framework.server.RemoteMetaContext.server:lookup", method(allIn));
        assertEquals(AGENT + ":getServerInstance", method(oneIn));
        // one got nothing more, and otherIP got nothing at all.
        assertEquals(0, s2.getInputStream().available() + s3.getInputStream().available());
        // -1 means the server closed the refused listener.
        assertEquals(-1, stringIn.read());
    }

    @Test
    public void closeEndsTheListeningThreadAndFreesItsPort() throws Exception {
        CdrServer server = new CdrServer(6002, 10);
        Thread t = new Thread(server);
        t.start();
        Thread.sleep(500); // in accept
        server.close();
        t.join(5000);
        assertFalse(t.isAlive());
        // Binding the port again throws BindException unless close released it.
        new ServerSocket(6002).close();
    }
}
