/*
 * A process-wide registry that maps a name to a component object.
 */
package nc.bs.framework.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nc.bs.framework.exception.ComponentNotFoundException;

/**
 * The components of this JVM, by name.
 */
public class NCLocator {
    private static final NCLocator instance = new NCLocator();

    private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

    public static NCLocator getInstance() {
        return instance;
    }

    /**
     * This looks up by the class's fully qualified name, so it finds only components registered
     * under that name.
     */
    public Object lookup(Class<?> clazz) {
        return lookup(clazz.getName());
    }

    /**
     * Never returns null; a name with nothing registered throws.
     */
    public Object lookup(String name) {
        Object component = components.get(name);
        if (component == null)
            throw new ComponentNotFoundException("No component with name: " + name);
        return component;
    }

    /**
     * Registering a name again replaces the old component. ConcurrentHashMap throws
     * NullPointerException for a null name or component.
     */
    public void register(String name, Object component) {
        components.put(name, component);
    }
}
