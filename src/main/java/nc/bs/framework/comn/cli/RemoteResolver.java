/*
 * Resolves a remote component by name; LookupExample passes an interface's class name.
 */
package nc.bs.framework.comn.cli;

import nc.bs.framework.exception.ComponentException;
import nc.bs.framework.exception.ConnectorIOException;

public interface RemoteResolver {
	Object lookup(String name) throws ComponentException, ConnectorIOException;
}
