/*
 * A ComponentException subtype. A remote lookup of an unknown name reaches the caller as this
 * type, as RemoteCallTest shows.
 */
package nc.bs.framework.exception;

public class ComponentNotFoundException extends ComponentException {
    private static final long serialVersionUID = 1L;

    public ComponentNotFoundException(String message) {
        super(message);
    }

    public ComponentNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
