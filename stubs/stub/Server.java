/*
 * Stand-in: the middleware server that hosts the framework's parts (see the README). Jetty serves
 * CodeSynServlet and the stand-in dispatcher; StubContainer holds the liveness components.
 */
package stub;

import java.net.URL;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.CodeSynServlet;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.execute.ExecutorManager;
import nc.bs.framework.remote.RemoteExporter;
import nc.bs.framework.server.LiveEvent;
import nc.bs.framework.server.LiveEventListener;
import nc.bs.framework.server.LiveServerAgent;
import nc.bs.framework.server.LiveServerAgentImpl;
import nc.bs.framework.server.LiveServerManager;
import nc.bs.framework.server.LiveServerManagerImpl;
import nc.bs.framework.server.ServerConfiguration;

/**
 * Starts this server of the cluster named by nchome/ierp/bin/server.properties (nchome: system
 * property nc.server.location; this server's name: nc.server.name). The liveness check's first
 * delay and interval, in milliseconds, may be set by live.checkDelay and live.checkInterval.
 */
public class Server {

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static org.eclipse.jetty.server.Server start() throws Exception {
        System.setProperty("nc.run.side", "server");
        String nchome = RuntimeEnv.getInstance().getNCHome();
        if (nchome == null)
            throw new IllegalStateException("set nchome with -Dnc.server.location=<folder>");
        ServerConfiguration conf = ServerConfiguration.getServerConfiguration();
        StubContainer container = new StubContainer("server");
        final LiveServerManagerImpl manager = new LiveServerManagerImpl(Long.getLong("live.checkDelay", 3 * 60 * 1000),
                Long.getLong("live.checkInterval", 5 * 60 * 1000));
        container.register(manager, new Class[] { LiveServerManager.class });
        LiveServerManager master = conf.isMaster() ? manager
                : (LiveServerManager) RemoteExporter.getInstance().export(conf.getMasterEndpointURL(),
                        conf.getMasterServerName(), container.getName(), LiveServerManager.class.getName(),
                        new Class[] { LiveServerManager.class });
        final LiveServerAgentImpl agent = new LiveServerAgentImpl(master, new ExecutorManager());
        container.register(agent, new Class[] { LiveServerAgent.class });
        container.register(container, new Class[] { IMetaVersionService.class }, "IMetaVersionService");
        agent.addLiveEventListener(new LiveEventListener() {
            public void onEvent(LiveEvent event) {
                System.out.println("Live event: " + event);
            }
        });

        String url = conf.getServerEndpointURL(conf.getServerName());
        org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(url == null ? 9080 : new URL(url).getPort());
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(nchome);
        ServletHolder codeSync = context.addServlet(CodeSynServlet.class, ServiceConfig.getCodeSyncServletURL());
        codeSync.setInitOrder(0);
        context.addServlet(new ServletHolder(new DispatcherServlet(container)), "/ServiceDispatcherServlet");
        jetty.setHandler(context);
        jetty.start();

        manager.start();
        agent.notifyServerStart();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                agent.notifyServerStop();
                try {
                    manager.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return jetty;
    }
}
