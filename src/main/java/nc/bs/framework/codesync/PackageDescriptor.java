package nc.bs.framework.codesync;

import java.io.Serializable;

/**
 * Where a package was found: a jar, or a folder that holds it (pathClass when the folder is a
 * classes folder). classPath is the location name that VIDCache gives it.
 */
public class PackageDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String packageName;

	private String path;

	private boolean pathClass;

	private String classPath;

	public PackageDescriptor(String packageName, String path, boolean pathClass) {
		this.packageName = packageName;
		this.path = path;
		this.pathClass = pathClass;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}

	public boolean isPathClass() {
		return pathClass;
	}

	public String getClassPath() {
		return classPath;
	}

	/**
	 * Changing classPath does not move the descriptor within a hash set, because hashCode ignores
	 * it.
	 */
	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * Equality uses only packageName and path, so a HashSet holds one descriptor per package and
	 * location. Both fields must be non-null, or equals and hashCode throw.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PackageDescriptor))
			return false;
		PackageDescriptor other = (PackageDescriptor) obj;
		return packageName.equals(other.packageName) && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return packageName.hashCode() * 31 + path.hashCode();
	}
}
