/*
 * Turns on CDR recording to a local file, makes one remote lookup and one agent call against this
 * JVM's server, then reads back today's file. Each record is an int length followed by that many
 * bytes of a serialized Round.
 */
package nc.bs.framework.comn;

import static org.junit.Assert.assertEquals;

import java.io.*;
import java.time.LocalDate;
import java.util.*;

import org.junit.Test;

import nc.bs.framework.comn.cdr.Round;
import nc.bs.framework.comn.cli.JavaURLCommunicator;
import nc.bs.framework.comn.cli.RemoteResolverImpl;
import nc.bs.framework.server.LiveServerAgent;
import stub.TestServers;

public class CdrFileTest {

    @Test
    public void eachCallAppendsItsRoundToTheDaysFile() throws Exception {
        String url = TestServers.url(9211);
        File home = TestServers.nchome("master=x", "x.url=" + url);
        TestServers.write(new File(home, "ierp/bin/cdr-conf.properties"), "CdrStartup=true",
                "CdrMode=RequestResult", "WriteMode=LocalFile", "FN_prefix=calls", "FN_extent=cdr");
        TestServers.startHere(home, "x");
        Object instance = ((LiveServerAgent) new RemoteResolverImpl(new JavaURLCommunicator(), url, "server")
                .lookup(LiveServerAgent.class.getName())).getServerInstance();

        LocalDate d = LocalDate.now();
        List<Object> calls = new ArrayList<Object>();
        // Month and day are not zero-padded, so month 3, day 7 give "-3-7".
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(home, "nclogs/calls_"
                + d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth() + ".cdr")))) {
            // available() reaching 0 marks the end of the local file.
            while (in.available() > 0) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                Round r = (Round) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
                calls.add(r.getInvocationInfo().getMethodName());
                calls.add(((Result) r.getResult()).result);
            }
        }
        assertEquals("lookup", calls.get(0));
        // There are exactly two rounds: the lookup, whose result goes unchecked, then
        // getServerInstance with the remote instance as its result.
        assertEquals(Arrays.asList("getServerInstance", instance), calls.subList(2, 4));
        assertEquals(4, calls.size());
    }
}
