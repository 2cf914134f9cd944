/*
 * Gives a context-aware component the container that holds it.
 */
package nc.bs.framework.core;

public interface ComponentContext {
    Container getContainer();
}
