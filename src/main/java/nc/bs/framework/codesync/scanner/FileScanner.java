package nc.bs.framework.codesync.scanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.PackageDescriptor;
import nc.bs.framework.codesync.VIDCache;

/**
 * Versions the loose files of the scanned folders by package folder: one ScanThread or more feed
 * it, and scanVersionDir then puts each package folder in VIDCache, its version raised when any of
 * its files changed.
 */
public class FileScanner {

	/** package folder -&gt; {package name, base folder, "changed" or null} */
	private final Map<String, String[]> packages = new HashMap<String, String[]>();

	/**
	 * base must be an ancestor of file, because the folder's path below base names the package.
	 */
	public void scan(File base, File file) {
		boolean changed = FileVersionManager.getInstance().compareVersion(file.getPath(), digest(file));
		String folder = file.getParent();
		// For example, base /h/classes and file /h/classes/a/b/C.class give ".a.b" and then "a.b";
		// a file directly in base gets the default package.
		String relative = folder.substring(base.getPath().length()).replace(File.separatorChar, '.');
		String packageName = relative.length() == 0 ? ServiceConfig.getDefaultPackName() : relative.substring(1);
		// Several ScanThreads call scan at once, so the map is guarded.
		synchronized (packages) {
			String[] info = packages.get(folder);
			if (info == null) {
				info = new String[] { packageName, base.getPath(), null };
				packages.put(folder, info);
			}
			// Once a folder is marked changed, it stays marked until scanVersionDir.
			if (changed)
				info[2] = "changed";
		}
	}

	/**
	 * Call this after every scanner has finished. Each folder is versioned once, then the map is
	 * emptied for the next scan.
	 */
	public void scanVersionDir() {
		FileVersionManager fvm = FileVersionManager.getInstance();
		synchronized (packages) {
			for (Map.Entry<String, String[]> entry : packages.entrySet()) {
				String[] info = entry.getValue();
				if (info[2] != null)
					fvm.updateVersion(entry.getKey());
				String version = fvm.getPackageVersion(entry.getKey());
				// When the base folder is named classes, its packages are marked as classes
				// folders.
				boolean classes = new File(info[1]).getName().equals("classes");
				VIDCache.getInstance().putPackInfo(info[0], info[1], version, new PackageDescriptor(info[0], info[1], classes));
			}
			packages.clear();
		}
	}

	/**
	 * The hex MD5 of a file's bytes, or null when it cannot be read (which counts as changed).
	 */
	static String digest(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			// Returning null counts as a change when compared.
			return null;
		}
	}
}
