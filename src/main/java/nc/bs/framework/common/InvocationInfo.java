/*
 * A serializable record that ServiceProxyFactoryImpl builds for each proxied call and sends to the
 * dispatcher.
 */
package nc.bs.framework.common;

import java.io.Serializable;

/**
 * One remote call: the service, the method and its arguments, and the host that sent it.
 */
public class InvocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String module;
    private String servicename;
    private String methodName;
    /**
     * The parameter types are sent with the name so the right overload can be chosen.
     */
    private Class[] parameterTypes;
    /**
     * Null for a method with no arguments, because a dynamic proxy passes null args for such a
     * method.
     */
    private Object[] parameters;
    /**
     * The constructor does not set this; it stays null until setClientHost is called.
     */
    private String clientHost;

    public InvocationInfo(String module, String servicename, String methodName, Class[] parameterTypes,
            Object[] parameters) {
        this.module = module;
        this.servicename = servicename;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    public String getModule() {
        return module;
    }

    public String getServicename() {
        return servicename;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }
}
