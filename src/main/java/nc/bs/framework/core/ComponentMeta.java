/*
 * A component's interfaces, as classes, returned by Container.getMeta.
 */
package nc.bs.framework.core;

public interface ComponentMeta {
    Class[] getInterfaces();
}
