package nc.bs.framework.codesync.action;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nc.bs.logging.Log;

/**
 * One code sync request, chosen by its TYPE parameter (CommandFactory).
 */
public interface Command {
	/**
	 * An interface field, so every command shares this one static final logger.
	 */
	Log logger = Log.getInstance(Command.class);

	void execute(ServletRequest req, ServletResponse res) throws ServletException;
}
