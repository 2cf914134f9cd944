/*
 * Unchecked exception that extends RuntimeException directly, so handlers for ComponentException
 * or ConnectorException do not catch it.
 */
package nc.bs.framework.exception;

public class InvalidException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidException(String message) {
        super(message);
    }

    public InvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
