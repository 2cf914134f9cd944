/*
 * Wraps one registered listener's socket together with the RegisterInfo it sent. The object
 * streams are created on first use and then reused, because each new ObjectOutputStream writes its
 * own stream header and a second one on the same socket would put the reader out of step. The
 * server sends records through WriteObjectAsByteArray and closes the client when a write fails.
 */
package nc.bs.framework.comn.cdr.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class CdrClient {

    private RegisterInfo regInfo = null;
    private Socket socket = null;
    private ObjectInputStream ois = null;
    private ObjectOutputStream oos = null;

    public CdrClient(RegisterInfo ri,
        Socket socket)
        throws IOException {
        if (null == ri) {
            throw new IllegalArgumentException("Invalid register info!");
        }

        if (null == socket) {
            throw new IllegalArgumentException("Invalid socket!");
        }

        setRegInfo(ri);
        setSocket(socket);
    }

    public void WriteObject(Object obj) throws IOException {
        if (null == oos) {
            oos = new ObjectOutputStream(socket.getOutputStream());
        }
        oos.writeObject(obj);
        oos.flush();
    }

    /**
     * Serializes the object into a byte array with a separate stream, then sends that array as one
     * object, so the listener receives a byte[] it can deserialize on its own.
     */
    public void WriteObjectAsByteArray(Object obj) throws IOException {
        if (null == oos) {
            oos = new ObjectOutputStream(socket.getOutputStream());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream toos = new ObjectOutputStream(bos);

        toos.writeObject(obj);
        toos.flush();
        oos.writeObject(bos.toByteArray());
        oos.flush();
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        if (null == ois) {
            ois = new ObjectInputStream(socket.getInputStream());
        }
        return ois.readObject();
    }

    public void close() throws IOException {
        if (null != ois) {
            ois.close();
        }
        if (null != oos) {
            oos.close();
        }
        if (null != socket) {
            socket.close();
        }
    }

    public RegisterInfo getRegInfo() {
        return regInfo;
    }

    public void setRegInfo(RegisterInfo regInfo) {
        this.regInfo = regInfo;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Relies on regInfo being non-null, which the constructor enforces.
     */
    @Override
    public String toString() {
        return String.format("Methods: %s; Clients: %s", getRegInfo().getMethods(), getRegInfo().getClients());
    }

}
