/*
 * Stand-in: the service dispatcher of the stand-in middleware server of stubs/ (see the README).
 */
package stub;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.common.NCLocator;
import nc.bs.framework.comn.NetObjectInputStream;
import nc.bs.framework.comn.NetObjectOutputStream;
import nc.bs.framework.comn.Result;
import nc.bs.framework.comn.cdr.NcRecorder;
import nc.bs.framework.comn.cdr.Round;
import nc.bs.logging.Log;

/**
 * Reads an InvocationInfo, answers RemoteMetaContext lookups from the container and invokes any
 * other call on the registered component, records the call, and replies the Result.
 */
public class DispatcherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final String META_CONTEXT = "nc.bs.framework.server.RemoteMetaContext";

    private final Log log = Log.getInstance(DispatcherServlet.class);

    private final StubContainer container;

    public DispatcherServlet(StubContainer container) {
        this.container = container;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        InvocationInfo ii;
        try {
            ii = (InvocationInfo) NetObjectInputStream.readObject(req.getInputStream(), null);
        } catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }
        ii.setClientHost(req.getRemoteAddr());
        Result result = new Result();
        try {
            if (ii.getServicename().equals(META_CONTEXT) || ii.getServicename().startsWith(META_CONTEXT + ".")) {
                result.result = container.lookupMeta((String) ii.getParameters()[0]);
            } else {
                Object target = NCLocator.getInstance().lookup(ii.getServicename());
                Method m = target.getClass().getMethod(ii.getMethodName(), ii.getParameterTypes());
                m.setAccessible(true);
                result.result = m.invoke(target, ii.getParameters());
            }
        } catch (InvocationTargetException e) {
            result.appexception = e.getTargetException();
        } catch (Exception e) {
            result.appexception = e;
        }
        try {
            NcRecorder.writeCDR(new Round(ii), new Round(ii, result));
        } catch (IOException e) {
            log.warn("recording the call failed", e);
        }
        NetObjectOutputStream.writeObject(resp.getOutputStream(), result);
    }
}
