import nc.bs.framework.comn.cli.JavaURLCommunicator;
import nc.bs.framework.comn.cli.RemoteResolverImpl;
import nc.bs.framework.server.LiveServerAgent;
import nc.bs.framework.server.ServerInstance;

/**
 * Looks up LiveServerAgent on a running server and prints the live server instances.
 * Usage: java -cp target/classes examples/LookupExample.java [dispatcher URL]
 */
public class LookupExample {
    public static void main(String[] args) {
        // With no argument, the dispatcher on the local host at port 9080 is used.
        String url = args.length > 0 ? args[0] : "http://localhost:9080/ServiceDispatcherServlet";
        RemoteResolverImpl resolver = new RemoteResolverImpl(new JavaURLCommunicator(), url, "server");
        // The lookup key is the interface's fully qualified name; the cast throws
        // ClassCastException if the resolver returns another type.
        LiveServerAgent agent = (LiveServerAgent) resolver.lookup(LiveServerAgent.class.getName());
        for (ServerInstance instance : agent.getServerInstances())
            System.out.println(instance);
    }
}
