/*
 * A ConnectorException subtype that only passes its message and cause up and adds no state of its
 * own.
 */
package nc.bs.framework.exception;

public class ConnectorIOException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public ConnectorIOException(String message) {
        super(message);
    }

    public ConnectorIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
