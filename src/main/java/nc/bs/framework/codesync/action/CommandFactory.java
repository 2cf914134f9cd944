/*
 * Maps the TYPE request parameter to a Command, matching case-insensitively. A missing or
 * unrecognized value yields a NullCommand, and each type other than rescan gets a new instance per
 * request.
 */
package nc.bs.framework.codesync.action;

import javax.servlet.ServletRequest;

public class CommandFactory {
	/**
	 * A single shared instance, so its synchronized execute lets only one rescan run at a time.
	 */
	private static final Command scanCommand = new ScanCommand();
	public static Command getAction(ServletRequest req){
		String type = req.getParameter("TYPE");
		if (type == null){
			return new NullCommand();
		}
		if (type.equalsIgnoreCase("downloadpackage")){	
			return new DownPackageCommand();	    
		}else if (type.equalsIgnoreCase("downloadPVIDs")){	
			return new DownAllVIDCommand();	    
		}else if (type.equalsIgnoreCase("downloadSpecificPVID")){	
			return new DownPackageVIDCommand();	    
		}else if(type.equalsIgnoreCase("rescan")){			
			return scanCommand;
		}else if(type.equalsIgnoreCase("syncVIDCache")){
			return new SyncVIDCacheCommand();
		} else if (type.equalsIgnoreCase("notifySyncVersion")){	
			return new NotifyVersionSyncCommand();	    
		}
		return new NullCommand();
	}
}
