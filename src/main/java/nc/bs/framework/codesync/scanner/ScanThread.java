/*
 * Walks its folders depth-first, sending each jar or zip to JarScanner and each other file to the
 * shared FileScanner.
 */
package nc.bs.framework.codesync.scanner;

import java.io.File;

/**
 * Walks its folders: a jar or zip goes to JarScanner, any other file to the shared FileScanner.
 */
public class ScanThread extends Thread {

	private final String[] folders;

	private final FileScanner fileScanner;

	public ScanThread(ThreadGroup group, String name, String[] folders, FileScanner fileScanner) {
		super(group, name);
		this.folders = folders;
		this.fileScanner = fileScanner;
	}

	@Override
	public void run() {
		// A null folder list makes the thread do nothing, and any folder that does not exist is
		// skipped.
		if (folders == null)
			return;
		for (String folder : folders) {
			File base = new File(folder);
			if (base.exists())
				walk(base, base);
		}
	}

	/**
	 * base stays the top folder through the whole walk, so FileScanner takes package names
	 * relative to it.
	 */
	private void walk(File base, File file) {
		File[] children = file.listFiles();
		// listFiles is null for a folder that cannot be read.
		if (children == null)
			return;
		for (File child : children) {
			String name = child.getName();
			if (child.isDirectory())
				walk(base, child);
			else if (name.endsWith(".jar") || name.endsWith(".zip"))
				JarScanner.scan(child);
			else
				fileScanner.scan(base, child);
		}
	}
}
