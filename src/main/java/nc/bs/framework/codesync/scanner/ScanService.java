/*
 * Scans the server's code directories to rebuild package version data, but only on the master
 * server, and then tells peer servers to fetch it. startServer and rescan collect groups of target
 * directories and run one ScanThread per group through doScan. They then sort each package's VIDs
 * by location in reverse order and save package versions, while scanCount counts scans in progress
 * for isScanning. rescan first clears the VID cache and JarScanner.classMap, and afterwards
 * notifies each peer on its own thread. A non-master instead pulls the master's four maps with
 * syncFromMaster, and any file change triggers rescan.
 */
package nc.bs.framework.codesync.scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.VID;
import nc.bs.framework.codesync.CodeSyncConfig;
import nc.bs.framework.codesync.VIDCache;
import nc.bs.framework.codesync.client.DownloadService;
import nc.bs.framework.codesync.monitor.FileChangeListener;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.server.ServerConfiguration;
import nc.bs.logging.Log;

public class ScanService implements FileChangeListener {

	private final Log logger = Log.getInstance(ScanService.class);

	/**
	 * Class root shared by all instances; the base constructor overwrites it, and getScanTargets
	 * prefixes configured extra paths with it.
	 */
	public static String newbase = ".";

	private String user_commonlib_path;
	
	private String resources_path;
	
	private String langlib_path;
	
	private String user_lib_basepath;

	/**
	 * Each element is one group of directories, and doScan gives each group its own thread.
	 */
	private List<String[]> scanDirs = new ArrayList<String[]>();

	/**
	 * Static, so it counts scans across all instances; the finally blocks decrement it so an
	 * exception does not leave isScanning true.
	 */
	static final AtomicInteger scanCount = new AtomicInteger();
	
	/**
	 * Read once at class load; only the exact value "true" of the classCheck property enables it.
	 */
	private static boolean isNeedCheck = 
		System.getProperty("classCheck", "false").equals("true");

	public ScanService() {
		// Relative paths here resolve against the process working directory.
		user_commonlib_path = "external";
		resources_path = "resources";
		langlib_path = "langlib";
		user_lib_basepath = "modules";
	}

	public static boolean isScanning() {
		return scanCount.get() > 0;
	}

	public ScanService(String base) {
		// An nc.server.location that is already set wins over base; only when it is unset is base
		// used and stored back as that property.
		newbase = RuntimeEnv.getInstance().getProperty("nc.server.location");
		if (newbase == null) {
			RuntimeEnv.getInstance().setProperty("nc.server.location", base);
			newbase = base;
		}
		System.out.println("NCV5 new class root is: " + newbase);
		String file_s = ServiceConfig.getFileSeparator();
		user_commonlib_path = newbase + file_s + "external";
		resources_path = newbase + file_s + "resources";
		langlib_path = newbase + file_s + "langlib";
		user_lib_basepath = newbase + file_s + "modules";
	}

	public synchronized void startServer() {
		if (!ServerConfiguration.getServerConfiguration().isMaster())return;
		try {
			scanCount.incrementAndGet();
			getScanTargets(scanDirs);
			doScan(scanDirs);
			sortVID();
			VIDCache.getInstance().savePKGVersion();
		} finally {
			scanCount.decrementAndGet();
		}
	}

	private void sortVID(){
		Map<String,VID[]> map = VIDCache.getInstance().getVIDCache();
		Iterator<String> iter = map.keySet().iterator();
		while(iter.hasNext()){
			String pkgName = iter.next();
			VID[] vids = map.get(pkgName);
			// The negated compareTo puts locations in reverse natural order, e.g. "a", "b" become
			// "b", "a".
			Arrays.sort(vids, new Comparator<VID>(){

				public int compare(VID o1, VID o2) {					
					return -o1.getLocation().compareTo(o2.getLocation());
				}
				
			});
			map.put(pkgName, vids);
		}
	}
	public synchronized void rescan() {
		if (!ServerConfiguration.getServerConfiguration().isMaster())return;
		try {
			scanCount.incrementAndGet();
			VIDCache.getInstance().clearCache();
			// Cleared so class entries from the previous scan do not carry into this one.
			JarScanner.classMap.clear();
			scanDirs.clear();
			getScanTargets(scanDirs);
			doScan(scanDirs);
			sortVID();
			VIDCache.getInstance().savePKGVersion();
		} finally {
		scanCount.decrementAndGet();
		// Inside finally, so peers are notified even when the scan throws.
		notifyMembers();
		}
	}
	public void notifyMembers(){
		String[] servers = ServerConfiguration.getServerConfiguration().getPeerServers();
		for(String s:servers){
			notifyMember(s);
		}
	}
	public void notifyMember(final String server){
		Thread t = new Thread(new Runnable(){
			public void run() {
				String url = ServerConfiguration.getServerConfiguration().getServerEndpointURL(server);
				// Keeps the endpoint URL up to its last "/" and appends the code sync servlet
				// path.
				url = url.substring(0,url.lastIndexOf("/")) + ServiceConfig.getCodeSyncServletURL();
				System.out.println("notify member:"+server+" to syncronize new version from master");
				String param = "TYPE=notifySyncVersion";
				try{
					DownloadService.post(url, param);
				}catch(Exception ce){
					System.out.println("notify member failed!");
					ce.printStackTrace();
				}
			}
			
		});
		t.start();
	}
	
	/**
	 * ttd is the number of retries left: each failure sleeps one second and recurses with ttd-1,
	 * so ttd=3 allows up to four attempts, and a failure at 0 returns false. A full log line is
	 * printed when ttd is a multiple of 5, otherwise a dot. The reply is read as an array holding
	 * the package VID, description, class version and jar version maps at indices 0 to 3.
	 */
	public static boolean syncFromMaster(int ttd){
		boolean syncSuccess = false;
		String masterUrl = ServerConfiguration.getServerConfiguration().getMasterEndpointURL();
		String localServer = ServerConfiguration.getServerConfiguration().getServerName();
		masterUrl = masterUrl.substring(0,masterUrl.lastIndexOf("/")) + ServiceConfig.getCodeSyncServletURL();
		if(ttd%5 == 0){
			System.out.println();
			System.out.println(String.format("[Server: %s] sync code version from master{%s}.",localServer,masterUrl));
		}else{
			System.out.print(".");
		}
		String param = "TYPE=syncVIDCache";
		try{
			Object[] data = (Object[])DownloadService.post(masterUrl, param);
			VIDCache.getInstance().setPackageVid((Map)data[0]);
			VIDCache.getInstance().setPackageDesc((Map)data[1]);
			VIDCache.getInstance().setDownloadCLSVersion((Map)data[2]);
			VIDCache.getInstance().setDownloadJarVersion((Map)data[3]);
			syncSuccess = true;
		}catch(Exception ce){
			if(ttd > 0){
				try{
					Thread.sleep(1000);
				}catch(InterruptedException ie){}
				syncSuccess = syncFromMaster(ttd-1);
			}
		}
		return syncSuccess;
	}
	@Override
	public void fileChanged(String fileName) {
		System.out.println("*********begion rescan the directory***********");
		rescan();
	}

	/**
	 * Descends into every subdirectory except META-INF, collecting directories named classes, lib
	 * or resources (any case) without descending into them; plain files are ignored.
	 */
	private void addTarget(File basefile, ArrayList<String> al) {
		File[] targetFiles = basefile.listFiles();
		for (int i = 0; i < targetFiles.length; i++) {
			if (targetFiles[i].isDirectory()) {
				if (targetFiles[i].getName().equalsIgnoreCase("META-INF"))
					continue;
				String fileName = targetFiles[i].getName();
				if (fileName.equalsIgnoreCase("classes")
						|| fileName.equalsIgnoreCase("lib")
						|| fileName.equalsIgnoreCase("resources")) {
					al.add(targetFiles[i].getPath());
				} else {
					addTarget(targetFiles[i], al);
				}
			}
		}
	}

	private String[] getModules(File baseFile) {
		ArrayList<String> al = new ArrayList<String>();
		addTarget(baseFile, al);
		// Stays null when no target directory was found.
		String[] files = null;
		if (!al.isEmpty()) {
			files = new String[al.size()];
			files = al.toArray(files);
		}
		return files;
	}

	/**
	 * Groups are added in this order: modules (only if that directory exists), external classes
	 * and lib, resources and langlib, then configured extra paths, which are rewritten in place
	 * with the class root and "/" in front.
	 */
	public void getScanTargets(List<String[]> targets) {
		String file_s = ServiceConfig.getFileSeparator();
		File basefile = new File(user_lib_basepath);
		if (basefile.exists()) {
			String[] mf = getModules(basefile);
			targets.add(mf);
		}
		
		String[] ex = new String[2];
		ex[0] = user_commonlib_path + file_s + "classes";
		ex[1] = user_commonlib_path + file_s + "lib";
		targets.add(ex);
		targets.add(new String[] { resources_path, langlib_path });
		
		String[] exdirs = CodeSyncConfig.getInstance().getCodeScanPaths();
		if(exdirs != null && exdirs.length>0){
			for(int i=0;i<exdirs.length;i++){
				exdirs[i]=newbase+"/"+exdirs[i];
			}
			targets.add(exdirs);
		}
	}

	private void doScan(List<String[]> targets) {
		logger.debug("开始扫描类文件");
		long t1 = System.currentTimeMillis();
		// Clearing the guard lets each file's version be bumped once during this scan.
		FileVersionManager.getInstance().clearDupliUpdateSet();
		ScanThread[] st = new ScanThread[targets.size()];
		ThreadGroup tg = new ThreadGroup("ScanThread");
		FileScanner fscanner = new FileScanner();
		int n = targets.size();
		for (int i = 0; i < n; i++) {
			String threadname = "" + i;
			st[i] = new ScanThread(tg, threadname, targets.get(i), fscanner);
			st[i].start();
		}
		try {
			int count = 0;
			// Polls every second, printing a dot and a newline after every fifth, until no scan
			// thread is alive or this thread is interrupted.
			while (!Thread.interrupted() && hasThreadAlive(st)) {
				count++;
				Thread.sleep(1000);
				System.out.print(". ");
				if (count % 5 == 0) {
					System.out.println();
				}
			}
		} catch (InterruptedException e) {
			logger.debug("类文件扫描线程被意外中断");
			e.printStackTrace(System.out);
			// On interruption the whole scan thread group is interrupted, and the steps after the
			// loop still run.
			tg.interrupt();
		}
		fscanner.scanVersionDir();
		JarScanner.classMap.clear();
		// Digests and versions are persisted only after all threads and the version directory scan
		// are done.
		FileVersionManager.getInstance().saveAll();
		long t = System.currentTimeMillis() - t1;
		logger.debug("类文件扫描结束，耗时" + t + "毫秒");
	}

	public boolean hasThreadAlive(Thread[] threads) {
		// True as soon as any thread is still alive.
		for (int i = 0; i < threads.length; i++) {
			if (threads[i].isAlive())
				return true;
		}
		return false;
	}
	public static boolean isNeedCheck(){
		return isNeedCheck;
	}
}
