package nc.bs.framework;

import java.io.File;

public class ServiceConfig {
    /** Not a legal package name, so it never clashes with a real one. */
    private static final String DEFAULT_PACKAGE = "default";

    /**
     * This is the name separator, "/" or "\", not the path-list separator.
     */
    public static String getFileSeparator() {
        return File.separator;
    }

    public static String getDefaultPackName() {
        return DEFAULT_PACKAGE;
    }

    /**
     * This is the path of the code sync servlet on a server; DownloadService posts to it.
     */
    public static String getCodeSyncServletURL() {
        return "/CodeSynServlet";
    }
}
