/*
 * Immutable, serializable value. Equality and the hash use only name and id, so a restart with a
 * new id is a different instance, while the address plays no part.
 */
package nc.bs.framework.server;

import java.io.Serializable;

/**
 * One run of a server: its name, an id new at each start, and its host:port.
 */
public class ServerInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String id;
    private final String address;

    public ServerInstance(String name, String id, String address) {
        this.name = name;
        this.id = id;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerInstance))
            return false;
        ServerInstance other = (ServerInstance) obj;
        // Both name and id must be non-null, or equals and hashCode throw NullPointerException.
        return name.equals(other.name) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        // Prints name[id]@address, for example "p[7]@h:9171".
        return name + "[" + id + "]@" + address;
    }
}
