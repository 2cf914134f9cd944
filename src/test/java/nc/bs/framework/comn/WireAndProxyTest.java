/*
 * Checks the wire format of NetObjectOutputStream and NetObjectInputStream: each frame is a
 * four-byte big-endian size and then a flag byte, which is 1 when the payload is gzipped. It also
 * checks that a proxy from ServiceProxyFactoryImpl throws a Result's application exception itself.
 */
package nc.bs.framework.comn;

import static org.junit.Assert.*;

import java.io.*;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import nc.bs.framework.comn.cli.ServiceProxyFactoryImpl;

public class WireAndProxyTest {

    @Test
    public void framesBigEndianSizeThenFlagAndGzipsWhenCompressed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NetObjectOutputStream.writeObject(out, "x");
        byte[] zip = NetObjectOutputStream.convertObjectToBytes("z", true, false).toByteArray();
        NetObjectOutputStream.writeInt(out, zip.length);
        out.write(zip);
        byte[] b = out.toByteArray();
        // The buffer holds 4 size bytes, the "x" frame, 4 more size bytes and then zip, so the
        // length left for the "x" frame must equal its low size byte b[3].
        assertEquals(b.length - 4 - zip.length - 4, b[3]);
        // For a frame under 256 bytes the three high size bytes are zero, and b[4], the first byte
        // after the size, is flag 0, meaning not compressed.
        assertEquals(0, b[0] + b[1] + b[2] + b[4]);
        assertEquals(1, zip[0]);
        new GZIPInputStream(new ByteArrayInputStream(zip, 1, zip.length)); // throws unless gzipped
        InputStream in = new ByteArrayInputStream(b);
        boolean[] flags = new boolean[2];
        // readObject sets flags[0] to the frame's compression flag, so it is false after the plain
        // frame and true after the gzipped one.
        assertEquals("x", NetObjectInputStream.readObject(in, flags));
        assertFalse(flags[0]);
        assertEquals("z", NetObjectInputStream.readObject(in, flags));
        assertTrue(flags[0]);
    }

    @Test
    public void proxyThrowsTheAppExceptionItself() throws Exception {
        Result res = new Result();
        res.appexception = new IOException();
        Callable<?> c = (Callable<?>) new ServiceProxyFactoryImpl().create(new Class[] { Callable.class }, "u",
                (ii, url) -> res, "m", "s");
        try {
            c.call();
            fail();
        } catch (IOException e) {
            // assertSame shows the exception is not wrapped; call() declares Exception, so the
            // proxy can throw the checked IOException unchanged.
            assertSame(res.appexception, e);
        }
    }
}
