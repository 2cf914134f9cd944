package nc.bs.framework.codesync.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Reads and writes the code sync caches, and keeps their backups in bin/versionback beside them.
 */
public class Util {

	/**
	 * Returns null when the file does not exist.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readFromFile(String path) throws IOException, ClassNotFoundException {
		File file = new File(path);
		if (!file.exists())
			return null;
		// The cast to T is unchecked; a wrong type surfaces as ClassCastException at the caller's
		// assignment.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (T) in.readObject();
		}
	}

	public static void saveToFile(String path, Object obj) {
		File file = new File(path);
		// path must have a parent folder, or getParentFile returns null.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(obj);
		} catch (IOException e) {
			// A failure is only printed to standard error; the caller is not told.
			System.err.println("saving " + path + " failed: " + e);
		}
	}

	/**
	 * Keeps the file as it is before a write, as bin/versionback/&lt;name&gt;.elder.
	 */
	public static void backUpElderCache(String path) {
		backUp(path, ".elder");
	}

	/**
	 * Keeps the file just written, as bin/versionback/&lt;name&gt;.
	 */
	public static void backUpCache(String path) {
		backUp(path, "");
	}

	/**
	 * A missing source file is not backed up, and an existing backup of the same name is
	 * overwritten. For example, /x/bin/a.cache with ".elder" becomes
	 * /x/bin/versionback/a.cache.elder.
	 */
	private static void backUp(String path, String suffix) {
		File file = new File(path);
		if (!file.exists())
			return;
		File dir = new File(file.getParentFile(), "versionback");
		dir.mkdirs();
		try {
			Files.copy(file.toPath(), new File(dir, file.getName() + suffix).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println("backing up " + path + " failed: " + e);
		}
	}
}
