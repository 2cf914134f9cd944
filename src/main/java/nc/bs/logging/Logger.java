package nc.bs.logging;

/**
 * The framework's shared log, for code that keeps no log of its own.
 */
public class Logger {
    /**
     * One Log named "nc.bs", shared by every caller of these methods.
     */
    private static final Log log = Log.getInstance("nc.bs");

    public static void debug(Object message) {
        log.debug(message);
    }

    public static void error(Object message, Throwable t) {
        log.error(message, t);
    }
}
