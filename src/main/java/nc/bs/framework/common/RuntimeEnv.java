/*
 * A facade over system properties, read on each call without caching.
 */
package nc.bs.framework.common;

/**
 * The running environment: nchome (system property nc.server.location) and the side this JVM runs on.
 */
public class RuntimeEnv {
    private static final RuntimeEnv instance = new RuntimeEnv();

    public static RuntimeEnv getInstance() {
        return instance;
    }

    public String getNCHome() {
        // Null when the property is not set.
        return System.getProperty("nc.server.location");
    }

    public String getProperty(String key) {
        return System.getProperty(key);
    }

    public void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    public static boolean isRunningInWeblogic() {
        return System.getProperty("weblogic.Name") != null;
    }

    public static boolean isRunningInServer() {
        // True only when nc.run.side is exactly "server"; an unset or differently cased value
        // means false.
        return "server".equals(System.getProperty("nc.run.side"));
    }
}
