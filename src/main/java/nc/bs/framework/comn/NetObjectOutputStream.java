package nc.bs.framework.comn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the wire format: a flag byte (1 when compressed), then the Java-serialized object,
 * gzipped when compressed; on a stream, framed by its size as a big-endian int.
 */
public class NetObjectOutputStream {
    static final int FLAG_COMPRESSED = 1;

    static final int FLAG_ENCRYPTED = 2;

    /**
     * No caller asks for encryption and none is built: encrypt is not applied.
     */
    public static ByteArrayOutputStream convertObjectToBytes(Object obj, boolean compress, boolean encrypt)
            throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The flag byte is written first and never compressed, so the reader can decide whether to
        // inflate before reading the body.
        bout.write(compress ? FLAG_COMPRESSED : 0);
        ObjectOutputStream oos = new ObjectOutputStream(compress ? new GZIPOutputStream(bout) : bout);
        oos.writeObject(obj);
        // close, not flush, writes the gzip trailer; without it, the reader gets a truncated
        // stream.
        oos.close();
        return bout;
    }

    public static void writeInt(OutputStream out, int n) throws IOException {
        // Big-endian, as DataInputStream.readInt expects: 300 becomes 00 00 01 2C.
        out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
    }

    public static void writeObject(OutputStream out, Object obj) throws IOException {
        // Always uncompressed, with flag byte 0.
        ByteArrayOutputStream bout = convertObjectToBytes(obj, false, false);
        writeInt(out, bout.size());
        bout.writeTo(out);
    }
}
