/*
 * Handles the master's request for a node to refresh its versions. A non-master node pulls from
 * the master and answers with a length-prefixed serialized "COMPLETE" or "FAILED". A master
 * returns without writing a reply.
 */
package nc.bs.framework.codesync.action;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nc.bs.framework.codesync.scanner.ScanService;
import nc.bs.framework.comn.NetObjectOutputStream;
import nc.bs.framework.server.ServerConfiguration;

public class NotifyVersionSyncCommand implements Command {

    /**
     * @see nc.bs.framework.codesync.action.Command#execute(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    public synchronized void execute(ServletRequest req, ServletResponse res)
            throws ServletException {

        try {
			System.out.println("master notify me to synchronize version... ");
			boolean ok=false;
			if(ServerConfiguration.getServerConfiguration().isMaster()){
				// The master writes nothing, so the response body stays empty.
				return ;
			}else{
				ok=ScanService.syncFromMaster(5);
			}
			String ret=ok ? "COMPLETE" : "FAILED";
			ByteArrayOutputStream bout = NetObjectOutputStream.convertObjectToBytes(ret, false, false);
			int lSize = bout.size();
			// The framing is an int byte count followed by the serialized string.
			NetObjectOutputStream.writeInt(res.getOutputStream(), lSize);
			bout.writeTo(res.getOutputStream());
			res.getOutputStream().flush();
			
			// Thrown only after the reply is written; the catch below just prints it, so the
			// caller sees FAILED rather than a servlet error.
			if(ok==false){
				throw new RuntimeException("sync new version from master failed!");
			}
			System.out.println("having synchronized all versions. ");
			
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

}
