package nc.bs.framework.comn;

import java.io.Serializable;

/**
 * The reply to an InvocationInfo: the method's result, or the exception it threw.
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    public Object result;

    /**
     * When set, the proxy throws it instead of returning result.
     */
    public Throwable appexception;
}
