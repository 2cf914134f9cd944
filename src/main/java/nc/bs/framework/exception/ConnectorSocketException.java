/*
 * Another ConnectorException subtype beside ConnectorIOException, so callers can catch either one
 * alone or both through the parent.
 */
package nc.bs.framework.exception;

public class ConnectorSocketException extends ConnectorException {
    private static final long serialVersionUID = 1L;

    public ConnectorSocketException(String message) {
        super(message);
    }

    public ConnectorSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
