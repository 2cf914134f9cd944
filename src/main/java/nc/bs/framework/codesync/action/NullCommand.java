package nc.bs.framework.codesync.action;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * No TYPE, or an unknown one: the reply is empty.
 */
public class NullCommand implements Command {

	/**
	 * Writes nothing; a client waiting for a framed object reaches end of stream.
	 */
	public void execute(ServletRequest req, ServletResponse res) {
		logger.debug("no code sync command for TYPE=" + req.getParameter("TYPE"));
	}
}
