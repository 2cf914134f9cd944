/*
 * Keeps two persistent maps under the NC home bin directory: a content digest per key and an
 * integer version per file name. A lazily created singleton loads both maps on first use, and
 * creates and writes an empty concurrent map for whichever file is absent. It refuses to start if
 * the version cache exists without the digest cache. During a scan, compareVersion records changed
 * digests and updateVersion bumps a file's version at most once until clearDupliUpdateSet resets
 * that guard. saveAll then persists both maps.
 */
package nc.bs.framework.codesync.scanner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nc.bs.framework.codesync.client.Util;
import nc.bs.framework.common.RuntimeEnv;

public class FileVersionManager {
	String digestPath = RuntimeEnv.getInstance().getNCHome()
			+ "/bin/digest.cache";
	String versionPath = RuntimeEnv.getInstance().getNCHome()
			+ "/bin/version55.cache";
	String serverVersion = RuntimeEnv.getInstance().getNCHome()
			+ "/bin/server.cache";
	/**
	 * The single instance, created on the first getInstance call.
	 */
	static FileVersionManager manager = null;
	Map<String, String> digests = null;
	Map<String, Integer> versions = null;
	/**
	 * File names already bumped since the last clearDupliUpdateSet, so one scan raises each file's
	 * version by one at most.
	 */
	Set<String> updatedFiles = new HashSet<String>();
	static String SUGGEST = " "
			+ "\n"
			+ "Suggestion: copy backup *.cache file in nchome/bin/versionback to nchome/bin to solve this problem,"
			+ "\n"
			+ "or simply you can just delete *.cache file in nchome/bin/ directory and clean client cache";

	public static FileVersionManager getInstance() {
		if (manager == null) {
			synchronized (FileVersionManager.class) {
				// The second null check inside the lock lets only one of two threads that both
				// passed the first check construct the instance.
				if (manager == null) manager = new FileVersionManager();
			}
		}
		return manager;
	}
	
	public Map<String,Integer> getVersionMap(){
		return versions;
	}

	private FileVersionManager() {
		try {
			digests = Util.readFromFile(digestPath);
			versions = Util.readFromFile(versionPath);
		} catch (Throwable t) {
			throw new RuntimeException("loading bin/"
					+ "version55.cache or nchome/bin/"
					+ "digest.cache failed! " + SUGGEST, t);
		}
		// A version cache without its digest cache aborts construction, while a digest cache
		// without a version cache is accepted and a fresh version map is created below.
		if (digests == null && versions != null) throw new RuntimeException(
				"nchome/bin/version55.cache"
						+ " exist but nchome/bin/digest.cache"
						+ " not found! " + SUGGEST);
		if (digests == null) {
			digests = new ConcurrentHashMap<String, String>();
			Util.saveToFile(digestPath, digests);
		}
		if (versions == null) {
			versions = new ConcurrentHashMap<String, Integer>();
			Util.saveToFile(versionPath, versions);
		}
	}

	/**
	 * Returns true when the key counts as changed. A null digest always counts as changed and
	 * leaves the map untouched. An unseen key or a different digest is stored and returns true,
	 * and an equal digest returns false; e.g. "x" then "x" gives true, false.
	 */
	public boolean compareVersion(String key, String newVersion) {
		if (newVersion == null) {
			return true;
		}
		String oldVersion = digests.get(key);
		if (oldVersion == null) {
			digests.put(key, newVersion);
			return true;
		} else {
			if (!newVersion.equals(oldVersion)) {
				digests.put(key, newVersion);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Example: an unknown file gets 0, while a file at 2 becomes 3; a second call for the same
	 * file before clearDupliUpdateSet does nothing.
	 */
	public synchronized void updateVersion(String filename) {
		if (updatedFiles.contains(filename)) return;
		Integer version = versions.get(filename);
		if (version == null)
			version = new Integer(0);
		else
			version = new Integer(version.intValue() + 1);
		versions.put(filename, version);
		updatedFiles.add(filename);
	}

	public void clearDupliUpdateSet() {
		updatedFiles.clear();
	}

	/**
	 * Reading also registers an unknown file at 0, so a later updateVersion on it yields 1.
	 */
	public String getPackageVersion(String filename) {
		Integer version = versions.get(filename);
		if (version == null) {
			version = new Integer(0);
			versions.put(filename, version);
		}
		return version.toString();
	}

	/**
	 * The backup calls bracket the writes: backUpElderCache runs before the files are overwritten,
	 * backUpCache after.
	 */
	public synchronized void saveAll() {
		Util.backUpElderCache(digestPath);
		Util.backUpElderCache(versionPath);
		Util.saveToFile(digestPath, digests);
		Util.saveToFile(versionPath, versions);
		Util.backUpCache(digestPath);
		Util.backUpCache(versionPath);
	}
	
	public static void main(String[] args){
		// Constructing the singleton loads both cache files, or creates them.
		FileVersionManager.getInstance();
	}
}
