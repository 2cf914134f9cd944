/*
 * Serves the files of one package from one scanned location. It finds the PackageDescriptor whose
 * VIDCache location name equals LOCATION, then reads that package's direct files from the jar or
 * zip, or from the folder. It replies with a gzipped, size-framed map.
 */
package nc.bs.framework.codesync.action;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nc.bs.framework.ServiceConfig;
import nc.bs.framework.codesync.PackageDescriptor;
import nc.bs.framework.codesync.VIDCache;
import nc.bs.framework.comn.NetObjectOutputStream;

/**
 * Replies the files of the package PACKAGE at the location LOCATION (a VID's location): entry
 * name (a/b/C.class) -&gt; bytes, or null when the package has no such location.
 */
public class DownPackageCommand implements Command {

	public void execute(ServletRequest req, ServletResponse res) throws ServletException {
		try {
			Map<String, byte[]> files = readPackage(req.getParameter("PACKAGE"), req.getParameter("LOCATION"));
			ByteArrayOutputStream bout = NetObjectOutputStream.convertObjectToBytes(files, true, false);
			NetObjectOutputStream.writeInt(res.getOutputStream(), bout.size());
			bout.writeTo(res.getOutputStream());
			res.getOutputStream().flush();
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Returns null when the package is unknown or no descriptor has this location. A matching
	 * location with no files gives an empty map, not null.
	 */
	private Map<String, byte[]> readPackage(String packageName, String location) throws IOException {
		HashSet<PackageDescriptor> descs = VIDCache.getInstance().getDescrip(packageName);
		if (descs == null)
			return null;
		// The default package lives at the root, so its prefix is empty; for example, "a.b" gives
		// the prefix "a/b/".
		String dir = packageName.equals(ServiceConfig.getDefaultPackName()) ? "" : packageName.replace('.', '/') + "/";
		for (PackageDescriptor desc : descs.toArray(new PackageDescriptor[0])) {
			// A descriptor with no location name yet can never match, so it is skipped.
			if (desc.getClassPath() == null || !desc.getClassPath().equals(location))
				continue;
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			String path = desc.getPath();
			if (path.endsWith(".jar") || path.endsWith(".zip")) {
				try (ZipFile zip = new ZipFile(path)) {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						String name = entry.getName();
						// This keeps only files directly in the package folder: with dir "a/b/",
						// "a/b/C.class" has no '/' after index 4 and is kept, while
						// "a/b/c/D.class" is dropped.
						if (!entry.isDirectory() && name.startsWith(dir) && name.indexOf('/', dir.length()) < 0)
							files.put(name, readAll(zip, entry));
					}
				}
			} else {
				// listFiles returns null when the package folder is missing, and the loop guard
				// then leaves the map empty.
				File[] children = new File(path, dir).listFiles();
				for (int i = 0; children != null && i < children.length; i++) {
					if (children[i].isFile())
						files.put(dir + children[i].getName(), Files.readAllBytes(children[i].toPath()));
				}
			}
			// Only the first matching descriptor is read.
			return files;
		}
		return null;
	}

	private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try (InputStream in = zip.getInputStream(entry)) {
			// Reads until read returns no more bytes, so entries of unknown or unreported size are
			// still read whole.
			for (int n; (n = in.read(buf)) > 0;)
				bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}
}
