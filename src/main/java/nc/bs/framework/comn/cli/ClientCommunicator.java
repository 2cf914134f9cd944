package nc.bs.framework.comn.cli;

import java.io.Serializable;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.exception.ConnectorException;

/**
 * Sends an InvocationInfo to a dispatcher URL and returns its Result.
 */
public interface ClientCommunicator extends Serializable {
	/**
	 * ServiceProxyFactoryImpl casts the returned object to Result.
	 */
	Object request(InvocationInfo ii, String url) throws ConnectorException;
}
