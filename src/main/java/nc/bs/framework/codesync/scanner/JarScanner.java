/*
 * Versions each jar by the digest of its bytes and registers every package in it with VIDCache,
 * all under the jar's one version. It can also log a class found in two different jars.
 */
package nc.bs.framework.codesync.scanner;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.PackageDescriptor;
import nc.bs.framework.codesync.VIDCache;

/**
 * Versions a jar as a whole (by the MD5 of its bytes) and puts each package it holds in VIDCache.
 */
public class JarScanner {

	/** class name -&gt; jar, filled only when ScanService.isNeedCheck(), to find duplicate classes. */
	public static Map<String, String> classMap = new ConcurrentHashMap<String, String>();

	public static void scan(File jar) {
		String path = jar.getPath();
		FileVersionManager fvm = FileVersionManager.getInstance();
		Set<String> packages = new HashSet<String>();
		try (ZipFile zip = new ZipFile(jar)) {
			// The version is raised only when compareVersion reports that the digest differs from
			// the stored one.
			if (fvm.compareVersion(path, FileScanner.digest(jar)))
				fvm.updateVersion(path);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// META-INF is skipped whatever its case, since its entries belong to no package.
				if (entry.isDirectory() || name.toUpperCase().startsWith("META-INF/"))
					continue;
				int index = name.lastIndexOf('/');
				// For example, "a/b/C.class" gives the package "a.b", and a root entry such as
				// "x.properties" goes to the default package.
				packages.add(index < 0 ? ServiceConfig.getDefaultPackName() : name.substring(0, index).replace('/', '.'));
				if (ScanService.isNeedCheck() && name.endsWith(".class")) {
					String className = name.substring(0, name.length() - 6).replace('/', '.');
					// put returns the jar that last held the class. Rescanning the same jar logs
					// nothing; only a different jar counts as a duplicate.
					String other = classMap.put(className, path);
					if (other != null && !other.equals(path))
						System.out.println("duplicate class " + className + " in " + other + " and " + path);
				}
			}
		} catch (IOException e) {
			System.err.println("scanning " + path + " failed: " + e);
			// On a read failure none of the jar's packages are registered.
			return;
		}
		// The version is read after any update, so all packages of a changed jar get its new
		// version.
		String version = fvm.getPackageVersion(path);
		for (String p : packages)
			VIDCache.getInstance().putPackInfo(p, path, version, new PackageDescriptor(p, path, false));
	}
}
