package nc.bs.framework;

import java.io.Serializable;

/**
 * The version (pid) of a package at one location (a jar, or a classes or resources folder).
 */
public class VID implements Serializable {
	/**
	 * Fixed, so serialized VIDs can still be read after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	private String location;

	private String pid;

	public VID(String location, String pid) {
		this.location = location;
		this.pid = pid;
	}

	public String getLocation() {
		return location;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * pid is the only mutable field; location keeps its constructed value.
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}
}
