/*
 * Describes what a listener wants to receive, sent as the first object on a new connection.
 * methods holds service:module:method keys, starting with the wildcard *:*:* that matches every
 * call; clients holds the host strings whose calls it wants. CdrServer indexes by the first list
 * and filters by the second. The add methods ignore null and values already present, and the fixed
 * serialVersionUID keeps both ends compatible.
 */
package nc.bs.framework.comn.cdr.net;

import java.io.Serializable;
import java.util.ArrayList;

public class RegisterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<String> methods = null;
    private ArrayList<String> clients = null;

    public static final String DEF_METHOD = "*:*:*";

    public RegisterInfo() {
        methods = new ArrayList<>();
        clients = new ArrayList<>();
        setDefault();
    }

    public void setDefault() {
        addMethod(DEF_METHOD);
    }

    /**
     * Also removes the default wildcard, so an instance sent right after clear has no method keys
     * and CdrServer subscribes it to *:*:* again, while its empty host list matches nothing.
     */
    public void clear() {
        clients.clear();
        methods.clear();
    }

    public void addMethod(String method) {
        if (null == method) {
            return;
        }
        if (!methods.contains(method)) {
            methods.add(method);
        }
    }

    public void addMethods(ArrayList<String> ms) {
        if (null == ms) {
            return;
        }
        for (int i = 0; i < ms.size(); i++) {
            addMethod(ms.get(i));
        }
    }

    public void removeMethod(String method) {
        if (null == method) {
            return;
        }
        if (methods.contains(method)) {
            methods.remove(method);
        }
    }

    public void removeMethods(ArrayList<String> ms) {
        if (null == ms) {
            return;
        }
        for (int i = 0; i < ms.size(); i++) {
            removeMethod(ms.get(i));
        }
    }

    public void addClient(String client) {
        if (null == client) {
            return;
        }
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    public void addClients(ArrayList<String> cs) {
        if (null == cs) {
            return;
        }
        for (int i = 0; i < cs.size(); i++) {
            addClient(cs.get(i));
        }
    }

    public void removeClient(String client) {
        if (null == client) {
            return;
        }
        if (clients.contains(client)) {
            clients.remove(client);
        }
    }

    public void removeClients(ArrayList<String> cs) {
        if (null == cs) {
            return;
        }
        for (int i = 0; i < cs.size(); i++) {
            removeClient(cs.get(i));
        }
    }

    public ArrayList<String> getMethods() {
        return methods;
    }

    public ArrayList<String> getClients() {
        return clients;
    }

}
