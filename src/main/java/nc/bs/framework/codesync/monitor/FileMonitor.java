/*
 * Polls the scan targets every three seconds and reports at most one changed file path per poll to
 * ScanService. Each snapshot maps every file under the target folders to its modification time and
 * length. Two snapshots in a row are compared to find files that were added, changed or removed.
 */
package nc.bs.framework.codesync.monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.bs.framework.codesync.scanner.ScanService;

/**
 * A daemon thread that polls the folders of ScanService.getScanTargets every few seconds and
 * calls fileChanged when a file there is added, removed or changed.
 */
public class FileMonitor extends Thread {

	private static final long INTERVAL = 3000;

	private final ScanService service;

	private Map<String, String> stamps;

	public FileMonitor(ScanService service) {
		super("CodeSyncFileMonitor");
		setDaemon(true);
		this.service = service;
		// The baseline is taken here, so files already present at start are not reported on the
		// first poll.
		this.stamps = snapshot();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt is the only way this loop ends.
				return;
			}
			Map<String, String> now = snapshot();
			String changed = null;
			for (Map.Entry<String, String> e : now.entrySet()) {
				// Removing each path from the old map leaves only deleted files there. A new file
				// makes remove return null, so equals fails and the file counts as changed.
				if (!e.getValue().equals(stamps.remove(e.getKey())))
					changed = e.getKey();
			}
			// A deleted file is reported only when no file was added or changed in the same poll.
			if (changed == null && !stamps.isEmpty())
				changed = stamps.keySet().iterator().next();
			stamps = now;
			if (changed != null)
				service.fileChanged(changed);
		}
	}

	private Map<String, String> snapshot() {
		List<String[]> targets = new ArrayList<String[]>();
		service.getScanTargets(targets);
		Map<String, String> files = new HashMap<String, String>();
		for (String[] folders : targets) {
			for (int i = 0; folders != null && i < folders.length; i++)
				walk(new File(folders[i]), files);
		}
		return files;
	}

	private void walk(File file, Map<String, String> files) {
		File[] children = file.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				walk(child, files);
			else
				files.put(child.getPath(), child.lastModified() + ":" + child.length());
		}
	}
}
