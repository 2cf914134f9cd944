package nc.bs.framework.core;

/**
 * The container that holds the components, by name.
 */
public interface Container {
    String getName();

    /**
     * Looks up a component's meta by its name.
     */
    ComponentMeta getMeta(String name);
}
