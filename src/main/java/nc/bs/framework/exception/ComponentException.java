/*
 * Unchecked exception carrying a message and an optional cause. ComponentNotFoundException extends
 * it, so catching this type also catches that one.
 */
package nc.bs.framework.exception;

public class ComponentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
