/*
 * Reads one object from a frame: a big-endian length, then a flag byte, then the serialized
 * object, gunzipped when the compressed flag is set.
 */
package nc.bs.framework.comn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads what NetObjectOutputStream writes.
 */
public class NetObjectInputStream {

    /**
     * Reads one framed object; flags, when not null, receives {compressed, encrypted}.
     */
    public static Object readObject(InputStream in, boolean[] flags) throws IOException, ClassNotFoundException {
        DataInputStream din = new DataInputStream(in);
        // A length of zero leaves no flag byte, and bytes[0] then throws.
        byte[] bytes = new byte[din.readInt()];
        din.readFully(bytes);
        int flag = bytes[0];
        // flags must have at least two slots. convertObjectToBytes writes only the compressed bit
        // or 0, so flags[1] is always false for its output.
        if (flags != null) {
            flags[0] = (flag & NetObjectOutputStream.FLAG_COMPRESSED) != 0;
            flags[1] = (flag & NetObjectOutputStream.FLAG_ENCRYPTED) != 0;
        }
        // Skips the flag byte, so only the object data is decoded.
        InputStream body = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
        if ((flag & NetObjectOutputStream.FLAG_COMPRESSED) != 0)
            body = new GZIPInputStream(body);
        ObjectInputStream ois = new ObjectInputStream(body);
        try {
            return ois.readObject();
        } finally {
            // Closing also closes the gzip stream when there is one.
            ois.close();
        }
    }
}
