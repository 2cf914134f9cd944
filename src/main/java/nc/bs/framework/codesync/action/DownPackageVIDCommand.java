/*
 * Replies with the VIDs of one package, found by its PACKAGE parameter, gzipped and framed by
 * their size as NetObjectInputStream expects.
 */
package nc.bs.framework.codesync.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nc.bs.framework.codesync.VIDCache;
import nc.bs.framework.comn.NetObjectOutputStream;

/**
 * Replies the VIDs of the package named by PACKAGE, null when it is unknown.
 */
public class DownPackageVIDCommand implements Command {

	public void execute(ServletRequest req, ServletResponse res) throws ServletException {
		try {
			// An unknown package serializes as null, and the client still reads it as a normal
			// framed object.
			ByteArrayOutputStream bout = NetObjectOutputStream.convertObjectToBytes(VIDCache.getInstance().getVID(req.getParameter("PACKAGE")), true, false);
			NetObjectOutputStream.writeInt(res.getOutputStream(), bout.size());
			bout.writeTo(res.getOutputStream());
			res.getOutputStream().flush();
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}
}
