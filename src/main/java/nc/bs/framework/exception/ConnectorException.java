/*
 * Unchecked exception with a message and an optional cause. ConnectorIOException and
 * ConnectorSocketException extend it, so one catch of this type covers both.
 */
package nc.bs.framework.exception;

public class ConnectorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
