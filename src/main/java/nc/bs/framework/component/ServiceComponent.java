package nc.bs.framework.component;

/**
 * A component that the container starts and stops.
 */
public interface ServiceComponent {
    /**
     * Exceptions thrown here go back to the container.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
