/*
 * Runs the code-synchronization servlet, and its startup depends on the node's role. A non-master
 * node pulls the version cache from the master and stops the JVM if that fails. A master works out
 * the application root, scans it and starts a file monitor over the scan service. It then empties
 * the two download-version maps in VIDCache and logs how package versions differ from the
 * previously saved cache file. Each request is handed to the Command that CommandFactory picks for
 * it. The static rootpath is shared with ScanCommand, which rescans from it.
 */
package nc.bs.framework.codesync;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.action.Command;
import nc.bs.framework.codesync.action.CommandFactory;
import nc.bs.framework.codesync.client.Util;
import nc.bs.framework.codesync.monitor.FileMonitor;
import nc.bs.framework.codesync.scanner.FileVersionManager;
import nc.bs.framework.codesync.scanner.ScanService;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.server.ServerConfiguration;
import nc.bs.logging.Log;

/**
 * A servlet to provide class synchronization
 */
public class CodeSynServlet extends HttpServlet {
	private static final long serialVersionUID = -1431655484057741567L;

	/**
	 * Set only by init on a master node, through getAppRootPath; on a non-master node it stays
	 * null, and ScanCommand reads it when rescanning.
	 */
	public static String rootpath = null;

	private final Log logger = Log.getInstance(CodeSynServlet.class);

	/**
	 * Passed to syncFromMaster at startup, whereas the rescan and notify commands pass 5.
	 */
	private static int MAX_TTD = 360;

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @exception ServletException
	 *                if an error occure
	 */
	@Override
	public void init() throws ServletException {
		if(!ServerConfiguration.getServerConfiguration().isMaster()){
			// A failed sync ends the process, and a successful one returns before any scan, so
			// rootpath is never set on this path.
			if(!ScanService.syncFromMaster(MAX_TTD)){
				System.err.println("sync VIDCache failed, make sure you have started the master!");
				System.exit(1);
			}
			return;
		}
		// Read before the scan starts; it is null if the file cannot be read, and logChange then
		// writes nothing.
		Map<String,Integer> oldMap=loadOldVersionMap();
		rootpath = getAppRootPath();
		ScanService scanservice = new ScanService(rootpath);
		try {
			scanservice.startServer();
			new FileMonitor(scanservice).start();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(1);
		}
		VIDCache.getInstance().getDownloadVersion().clear();
		VIDCache.getInstance().getClientCLSVid().clear();
		logChange(oldMap,FileVersionManager.getInstance().getVersionMap());
	}

	/**
	 * Compares the two maps key by key and appends a dated block to bin/versionback/change.log
	 * under NC home. For example, old {a:1, b:2} and new {a:2, c:1} report a changed, b removed
	 * and c newly added.
	 */
	private void logChange(Map<String,Integer> oldMap,Map<String,Integer> newMap){
		if(oldMap==null){
			return ;
		}
		StringBuilder builder =new StringBuilder();
		
		for(String key:oldMap.keySet()){
			if(newMap.get(key)==null){
				builder.append("Package:("+key+") remove from current nchome\n");
				continue;
			}
			if(newMap.get(key)>oldMap.get(key)){
				builder.append("Version of package:("+key+") changed in current nchome\n");
			}
		}
		for(String key:newMap.keySet()){
			if(oldMap.get(key)==null){
				builder.append("Version of Package:("+key+") newly added to current nchome\n");
				continue;
			}
			if(newMap.get(key)<oldMap.get(key)){
				builder.append("Version of Package:("+key+") is less than the elder one(impossible, may be error!)\n");
			}
		}
		System.out.println(builder.toString());
		File logDir=new File(RuntimeEnv.getInstance().getNCHome(),"bin/versionback");
		if(!logDir.exists()){
			// mkdir creates only the last directory, so an existing bin directory is needed for
			// the log to be written.
			logDir.mkdir();
		}
		File logFile =new File(logDir,"change.log");
		try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(logFile, true)))){
			writer.write("---------------------------------");
			writer.newLine();
			writer.write(""+new Date());
			writer.append(builder.toString());
			writer.flush();
		}catch(Exception e){
			//DO NOTHING
		}
	}
	
	private Map<String,Integer> loadOldVersionMap(){
		try{
			return Util.readFromFile(RuntimeEnv.getInstance().getNCHome()+"/bin/version55.cache");
		}catch(Throwable e){
			//DO NOTHING 
		}
		return null;
	}
	
	/**
	 * Get the root path of the deployed application
	 * 
	 * @return A String
	 */
	private String getAppRootPath() {
		// Under Weblogic the working directory is used. Otherwise the real path is cut after its
		// last separator: "/opt/app/web" becomes "/opt/app/", while a path ending in a separator
		// stays unchanged.
		if (RuntimeEnv.isRunningInWeblogic()) {
			rootpath = System.getProperty("user.dir");
		} else {
			String file_separator = ServiceConfig.getFileSeparator();			
			
			String webPath = getServletContext().getRealPath("/");			
			logger.debug("the real path about / is: " + webPath);
			int lastSeparate = webPath.lastIndexOf(file_separator);
			if (lastSeparate!=-1)
				rootpath =  webPath.substring(0, lastSeparate + 1);		
			else
				rootpath = webPath;
		}

		logger.debug("the rootpath is: " + rootpath);

		return rootpath;
	}

	/**
	 * Every request, whatever its method, goes to the Command selected by the TYPE parameter.
	 */
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		Command cmd = CommandFactory.getAction(req);
		cmd.execute(req, res);
	}

}
