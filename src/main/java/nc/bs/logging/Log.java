/*
 * Each getInstance call builds a new wrapper, but java.util.logging returns one shared Logger per
 * name, so wrappers with the same name share level and handlers. Messages pass through
 * String.valueOf, so a null message logs "null".
 */
package nc.bs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log over java.util.logging; debug is written at FINE.
 */
public class Log {
    private final Logger logger;

    private Log(String name) {
        logger = Logger.getLogger(name);
    }

    public static Log getInstance(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    public static Log getInstance(String name) {
        return new Log(name);
    }

    public boolean isDebugEnabled() {
        // Lets callers skip building a costly message when FINE is off.
        return logger.isLoggable(Level.FINE);
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void warn(Object message, Throwable t) {
        logger.log(Level.WARNING, String.valueOf(message), t);
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(message), t);
    }
}
