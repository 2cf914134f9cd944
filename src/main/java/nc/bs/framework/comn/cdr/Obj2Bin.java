/*
 * Appends records to a file, one per call, so the file can hold several objects in a row.
 */
package nc.bs.framework.comn.cdr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Appends records to a file: each an int length, then the Java-serialized object.
 */
public class Obj2Bin {

    /**
     * Serializes into memory first so the length is known before it is written. Being static and
     * synchronized keeps one JVM's records from interleaving.
     */
    public static synchronized void writeObject(Object obj, String file) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.close();
        File f = new File(file);
        f.getParentFile().mkdirs();
        // Opening with true appends rather than overwrites.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f, true))) {
            out.writeInt(bos.size());
            bos.writeTo(out);
        }
    }
}
