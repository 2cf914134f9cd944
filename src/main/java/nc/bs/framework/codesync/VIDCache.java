/*
 * Holds a process-wide singleton registry of package versions. packageVid maps a package to its
 * VID entries, each a location key and a version, and packageDesc maps it to a set of descriptors.
 * downloadJarVersion maps a jar file name to the first version seen for it, and downloadCLSVersion
 * maps each package to versions keyed by class-path key. putPackInfo fills all four maps.
 * loadPKGVersion and savePKGVersion move the first two maps to and from files under NC home, and
 * the setters let whole maps be replaced.
 */
package nc.bs.framework.codesync;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.VID;
import nc.bs.framework.codesync.client.Util;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.logging.Logger;

public class VIDCache {
	/**
	 * Created lazily inside the class-locked getInstance.
	 */
	private static VIDCache vidCache = null;
	//同步块
	private Map<String,VID[]> packageVid = Collections.synchronizedMap(new HashMap<String,VID[]>());
	private Map<String,HashSet<PackageDescriptor>> packageDesc= Collections.synchronizedMap(new HashMap<String,HashSet<PackageDescriptor>>());
	private Map<String,String> downloadJarVersion = Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Created on first call to getClientCLSVid; getDownloadCLSVersion returns it as is, so it can
	 * still be null there.
	 */
	private Map<String,Map<String,String>> downloadCLSVersion = null;
	private static String PVIDPath = RuntimeEnv.getInstance().getNCHome()
			+ "/bin/pkgvid.cache";

	private static String PDescPath = RuntimeEnv.getInstance().getNCHome()
			+ "/bin/pkgdesc.cache";

	private VIDCache() {
		// do nothing
	}

	public String[] getAllPackageNames() {
		Set<String> keyset = packageVid.keySet();
		// Iterating the key set of a synchronized map needs a manual lock on the map itself; an
		// empty cache yields a zero-length array.
		synchronized (packageVid) {
		Iterator<String> myiterator = keyset.iterator();
		Vector<String> v = new Vector<String>();
		while (myiterator.hasNext()) {
			v.add(myiterator.next());
		}
		String[] pNames = new String[v.size()];
		if (v.size() > 0)
			v.copyInto(pNames);
		return pNames;
		}
	}

	public synchronized static VIDCache getInstance() {
		if (vidCache == null)
			vidCache = new VIDCache();
		return vidCache;
	}

	public VID[] getVID(String packageName) {
		return packageVid.get(packageName);
	}

	public HashSet<PackageDescriptor> getDescrip(String packageName) {
		return packageDesc.get(packageName);
	}

	public Map<String,VID[]> getVIDCache() {
		return packageVid;
	}

	public Map<String,HashSet<PackageDescriptor>> getDESCRIPCache() {
		return packageDesc;
	}

	/**
	 * The default package gets no VID entry, but its descriptor is still added. The location key
	 * depends on the path. A jar or zip gives its file name prefixed by "TL" when "extension"
	 * occurs past index 0, otherwise "NL", so "lib/extension/a.jar" becomes "TLa.jar". A path
	 * class gives "TP" or "P:" plus the path hash, and any other path gives "TR" or "NR" plus the
	 * hash.
	 */
	public synchronized void putPackInfo(String packageName, String path,
			String version, PackageDescriptor pdescrip) {
		if (!packageName.equals(ServiceConfig.getDefaultPackName())) {
			VID vids[] = packageVid.get(packageName);
			String classPath = "NR";
			if (path != null && (path.endsWith(".jar") || path.endsWith(".zip"))) {
				//jar	
				//TODO 这里没有处理同一个Jar位于client的不同路径下
				int index = path.lastIndexOf("/");
				if (index > -1)
					classPath = path.substring(index + 1);
				else
					classPath = path;
				String strDownKey = classPath;
				if(path.indexOf("extension")>0){
					classPath = "TL" + classPath;
				}else{
					classPath = "NL" + classPath;
				}
				// Keyed by the bare file name and only set when absent, so the first version
				// registered for a jar name wins.
				if(!VIDCache.getInstance().getDownloadVersion().containsKey(strDownKey))
					VIDCache.getInstance().getDownloadVersion().put(strDownKey, version);
			} else if (pdescrip.isPathClass()) {
				//class
				if(path.indexOf("extension")>0){
					classPath = "TP" + path.hashCode();
				}else{
					classPath = "P:" + path.hashCode();
				}
				
				Logger.debug("packageName:"+packageName+";CLASSPATH:"+classPath);
				
				writeClientDownloadCLS(packageName, version, classPath);
			} else {
				//classname
				if(path.indexOf("extension")>0){
					classPath = "TR" + path.hashCode();
				}else{
					classPath = "NR" + path.hashCode();
				}
				
				Logger.debug("packageName:"+packageName+";CLASSPATH:"+classPath);
				
				writeClientDownloadCLS(packageName, version, classPath);
			}
			pdescrip.setClassPath(classPath);
			boolean found=false;
			// An entry whose location equals the new key has its version overwritten in place
			// instead of being added again.
			if (vids != null) {
				
				for (VID v : vids) {
					if (v.getLocation().equals(classPath)) {
						v.setPid(version);
						found = true;
						break;
					}
				}
			} 
			if(!found) {
				// append a new entry for this class path
				vids = this.getDynamicVID(vids);
				// getDynamicVID leaves its last slot empty for this new entry.
				vids[vids.length-1]= new VID(classPath,version);
			}
			packageVid.put(packageName, vids);
		}
		HashSet<PackageDescriptor> myset = packageDesc.get(packageName);

		if (myset == null) {
			myset=new HashSet<PackageDescriptor>();
			packageDesc.put(packageName, myset);
		}
		myset.add(pdescrip);
	}

	/**
	 * Creates the per-package map on first use; a later version for the same class-path key
	 * replaces the earlier one.
	 */
	private void writeClientDownloadCLS(String packageName, String version, String classPath) {
		Map<String,String> map = getInstance().getClientCLSVid().get(packageName);
        if(map== null){
            map = new HashMap<String,String>();
            getInstance().getClientCLSVid().put(packageName,map);
        }
        
        map.put(classPath,version);
	}

	/**
	 * Returns a one-slot array for null; otherwise it copies n entries into an array of n+1,
	 * leaving the last slot null.
	 */
	private VID[] getDynamicVID(VID[] vids) {
		if (vids == null) {
			vids = new VID[1];
		} else {
			VID[] tmpVIDs = vids.clone();
			vids = new VID[tmpVIDs.length + 1];
			System.arraycopy(tmpVIDs, 0, vids, 0, tmpVIDs.length);
		}
		return vids;
	}

	public int getSize() {
		return packageVid.size();
	}

	public void dump() {
		System.out.println("..............PACKAGE DESCRIPTION INFORMATION.............");
		Iterator<String> iter = packageDesc.keySet().iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			System.out.println(element + "----" + packageDesc.get(element));
		}
	}

	/**
	 * Remove the vid by package name.
     * 
	 * @param p Package name
	 */
    public synchronized void removeVID(String p){
		packageVid.remove(p);
		packageDesc.remove(p);
	}

	/**
	 * Replaces both map instances with whatever the files yield, so references obtained earlier
	 * through the getters no longer see updates.
	 */
	public void loadPKGVersion() throws Throwable {
		packageVid = Util.readFromFile(PVIDPath);
        packageDesc = Util.readFromFile(PDescPath);
	}
	
	/**
	 * The older files are backed up first, then both maps are written and the new files are backed
	 * up.
	 */
	public void savePKGVersion(){	    
        Util.backUpElderCache(PVIDPath);
        Util.backUpElderCache(PDescPath);
        Util.saveToFile(PVIDPath,packageVid);
        Util.saveToFile(PDescPath,packageDesc);
        Util.backUpCache(PVIDPath);
        Util.backUpCache(PDescPath);
	}

	public synchronized void clearCache(){
		packageVid.clear();
		packageDesc.clear();
	}





	public Map<String, String> getDownloadVersion() {
		return downloadJarVersion;
	}
	
	

	/**
	 * Synchronized so that concurrent first calls create only one map.
	 */
	public synchronized Map<String, Map<String, String>> getClientCLSVid() {
		if(downloadCLSVersion == null){
			downloadCLSVersion = Collections.synchronizedMap(new HashMap<String,Map<String,String>>());
		}
		
		return downloadCLSVersion;
	}

    
    public Map<String,Map<String,String>> getDownloadCLSVersion() {
        return downloadCLSVersion;
    }

    public void setDownloadCLSVersion(Map<String,Map<String,String>> downloadCLSVersion) {
        this.downloadCLSVersion = downloadCLSVersion;
    }

    public Map<String,String> getDownloadJarVersion() {
        return downloadJarVersion;
    }

    public void setDownloadJarVersion(Map<String,String> downloadJarVersion) {
        this.downloadJarVersion = downloadJarVersion;
    }



	public Map<String,HashSet<PackageDescriptor>> getPackageDesc() {
		return packageDesc;
	}

	public void setPackageDesc(Map<String,HashSet<PackageDescriptor>> packageDesc) {
		this.packageDesc = packageDesc;
	}

	public Map<String,VID[]> getPackageVid() {
		return packageVid;
	}

	public void setPackageVid(Map<String,VID[]> packageVid) {
		this.packageVid = packageVid;
	}
    
    
}
