package nc.bs.framework.codesync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nc.bs.framework.common.RuntimeEnv;

/**
 * nchome/ierp/bin/codesync.properties: scanPaths=&lt;folder&gt;,&lt;folder&gt;, folders relative to
 * nchome that are scanned beside the standard ones.
 */
public class CodeSyncConfig {
	private static CodeSyncConfig instance;

	private String[] scanPaths;

	private CodeSyncConfig() {
		// The path is relative to nchome. When nc.server.location is unset, the parent is null and
		// the path resolves against the working directory.
		File file = new File(RuntimeEnv.getInstance().getNCHome(), "ierp/bin/codesync.properties");
		// A missing file leaves scanPaths null rather than failing.
		if (!file.exists())
			return;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			// A failed read aborts construction, so instance stays null and the next getInstance
			// tries again.
			throw new IllegalStateException("cannot read " + file, e);
		}
		String paths = props.getProperty("scanPaths");
		if (paths != null && paths.trim().length() > 0)
			scanPaths = paths.trim().split("\\s*,\\s*");
	}

	/**
	 * Synchronized so that only one instance is ever built.
	 */
	public static synchronized CodeSyncConfig getInstance() {
		if (instance == null)
			instance = new CodeSyncConfig();
		return instance;
	}

	/**
	 * A new array on each call, since callers rewrite its entries; null when none is set.
	 */
	public String[] getCodeScanPaths() {
		return scanPaths == null ? null : scanPaths.clone();
	}
}
