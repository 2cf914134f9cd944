package stub;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: nchome folders, and stand-in servers in this JVM or in a child JVM.
 */
public class TestServers {

    /** Writes the lines to the file, making its folders. */
    public static File write(File file, String... lines) throws IOException {
        // The paths passed here always contain a folder, so getParentFile is not null.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** A new nchome; its ierp/bin/server.properties holds the given lines, when there are any. */
    public static File nchome(String... serverProperties) throws IOException {
        File home = Files.createTempDirectory("nchome").toFile();
        // With no lines, no file is written at all.
        if (serverProperties.length > 0)
            write(new File(home, "ierp/bin/server.properties"), serverProperties);
        return home;
    }

    /** The dispatcher URL of a server on this machine. */
    public static String url(int port) {
        return "http://localhost:" + port + "/ServiceDispatcherServlet";
    }

    /** Starts the stand-in server in this JVM, on nchome, as the named server. */
    public static org.eclipse.jetty.server.Server startHere(File nchome, String name) throws Exception {
        // These properties are JVM-wide, so only one server can run here at a time.
        System.setProperty("nc.server.location", nchome.getPath());
        System.setProperty("nc.server.name", name);
        return Server.start();
    }

    /** Starts the stand-in server in a child JVM and waits until its port answers. */
    public static Process startChild(File nchome, String name, int port, String... jvmArgs) throws Exception {
        // The child runs on the same java binary and classpath as this JVM.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dnc.server.location=" + nchome.getPath(), "-Dnc.server.name=" + name));
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add("stub.Server");
        // stdout and stderr are merged into nchome/<name>.out, which output() reads.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(nchome, name + ".out")).start();
        // This kills the child if the test JVM exits without stopping it.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                p.destroyForcibly();
            }
        });
        // There are 300 tries, 200 ms apart, so it waits up to about a minute.
        for (int i = 0; i < 300; i++) {
            // A successful connect means the port is accepting; the socket is closed at once.
            try (Socket s = new Socket("localhost", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException(name + " did not start; see " + new File(nchome, name + ".out"));
    }

    /** What a child server has printed so far. */
    public static String output(File nchome, String name) throws IOException {
        // Decoded with the platform default charset.
        return new String(Files.readAllBytes(new File(nchome, name + ".out").toPath()));
    }
}
