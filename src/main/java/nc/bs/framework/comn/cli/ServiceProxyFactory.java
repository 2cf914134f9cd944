/*
 * Builds a client proxy whose calls go to the given URL.
 */
package nc.bs.framework.comn.cli;

public interface ServiceProxyFactory {
	Object create(Class[] apis, String url, ClientCommunicator cc, String module, String name);
}
