/*
 * A callback that is told the path of one changed file.
 */
package nc.bs.framework.codesync.monitor;

public interface FileChangeListener {
	void fileChanged(String fileName);
}
