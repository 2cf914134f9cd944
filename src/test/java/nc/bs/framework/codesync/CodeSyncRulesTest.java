/*
 * Checks code sync rules against the real VIDCache and FileVersionManager singletons. It covers
 * how package locations are named, when a digest counts as changed, that a version rises at most
 * once per scan, and that syncFromMaster retries a failing master. All tests share the singletons,
 * so each test uses its own package names. The master is a JDK HttpServer on port 9170, which is
 * m's URL in the generated home.
 */
package nc.bs.framework.codesync;

import static org.junit.Assert.*;
import static stub.TestServers.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nc.bs.framework.VID;
import nc.bs.framework.codesync.scanner.FileScanner;
import nc.bs.framework.codesync.scanner.FileVersionManager;
import nc.bs.framework.codesync.scanner.ScanService;
import nc.bs.framework.codesync.scanner.ScanThread;
import nc.bs.framework.comn.NetObjectOutputStream;

/** The rules code sync rests on. This JVM is peer p of a fake master m. */
public class CodeSyncRulesTest {
	static File home;
	static VIDCache cache;
	static FileVersionManager fvm;

	@BeforeClass
	public static void setUp() throws Exception {
		// m's URL on 9170 is the one the last test serves with its own handler.
		home = nchome("master=m", "m.url=" + url(9170), "p.url=" + url(9171));
		System.setProperty("nc.server.location", home.getPath());
		System.setProperty("nc.server.name", "p");
		cache = VIDCache.getInstance();
		fvm = FileVersionManager.getInstance();
	}

	/**
	 * Registers a descriptor for the package at that path and version, and returns the location
	 * name the descriptor derives.
	 */
	static String put(String pkg, String path, boolean classes, String pid) {
		PackageDescriptor pd = new PackageDescriptor(pkg, path, classes);
		cache.putPackInfo(pkg, path, pid, pd);
		return pd.getClassPath();
	}

	@Test
	public void putPackInfoNamesLocationsByKind() {
		// A lib jar is named NL plus its file name, and an extension jar TL. A classes dir is P:
		// plus the path's hashCode, and an extension classes dir TP. Any other dir is NR, or TR
		// under extension.
		assertEquals("NLx.jar", put("loc", "/h/lib/x.jar", false, "0"));
		assertEquals("TLx.jar", put("loc", "/h/extension/x.jar", false, "0"));
		assertEquals("P:" + "/h/classes".hashCode(), put("loc", "/h/classes", true, "0"));
		assertEquals("TP" + "/h/extension/classes".hashCode(), put("loc", "/h/extension/classes", true, "0"));
		assertEquals("NR" + "/h/res".hashCode(), put("loc", "/h/res", false, "0"));
		assertEquals("TR" + "/h/extension/res".hashCode(), put("loc", "/h/extension/res", false, "0"));
		// Putting a known location again replaces its version: there are still six VIDs, with the
		// jar first at pid 3.
		put("loc", "/h/lib/x.jar", false, "3");
		VID[] vids = cache.getVID("loc");
		assertEquals(6, vids.length);
		assertEquals("NLx.jar", vids[0].getLocation());
		assertEquals("3", vids[0].getPid());
		// The default package gets a descriptor but no VID.
		put("default", "/h/classes", true, "0");
		assertNull(cache.getVID("default"));
		assertTrue(cache.getDescrip("default").contains(new PackageDescriptor("default", "/h/classes", true)));
	}

	@Test
	public void digestsAndBumpsOncePerScan() {
		// The first digest for a key counts as a change and the same digest again does not. Null
		// counts as a change without replacing the stored d2.
		assertTrue(fvm.compareVersion("k", "d1"));
		assertFalse(fvm.compareVersion("k", "d1"));
		assertTrue(fvm.compareVersion("k", "d2"));
		assertTrue(fvm.compareVersion("k", null));
		assertFalse(fvm.compareVersion("k", "d2"));
		// updateVersion starts a package at 0 and raises it at most once until
		// clearDupliUpdateSet, which scan() calls first.
		fvm.updateVersion("v");
		assertEquals("0", fvm.getPackageVersion("v"));
		fvm.updateVersion("v");
		assertEquals("0", fvm.getPackageVersion("v"));
		fvm.clearDupliUpdateSet();
		fvm.updateVersion("v");
		assertEquals("1", fvm.getPackageVersion("v"));
	}

	static void jar(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Every entry holds the same bytes. The test later checks that the META-INF entry
			// makes no package.
			for (String e : new String[] { "META-INF/MANIFEST.MF", "R.txt", "p/q/E.class", "p/r/F.class" }) {
				out.putNextEntry(new ZipEntry(e));
				out.write(content.getBytes());
			}
		}
	}

	/** One scan, as ScanService.doScan joins the scanners. */
	static void scan(String... pkgs) {
		// run() is called directly, so the scan finishes on this thread before the version dir is
		// scanned and the results are checked.
		fvm.clearDupliUpdateSet();
		FileScanner fs = new FileScanner();
		new ScanThread(null, "t", new String[] { home + "/m/classes", home + "/m/lib" }, fs).run();
		fs.scanVersionDir();
		// Arguments come in pairs of a package and the expected pid of its first VID; the package
		// name labels a failed assertion.
		for (int i = 0; i < pkgs.length; i += 2)
			assertEquals(pkgs[i], pkgs[i + 1], cache.getVID(pkgs[i])[0].getPid());
	}

	@Test
	public void scanRaisesAPackageOnceWhenItsContentChanges() throws Exception {
		File a = new File(home, "m/classes/com/x/A.class"), b = new File(home, "m/classes/com/x/B.class");
		write(a, "a");
		write(b, "b");
		jar(new File(home, "m/lib/j.jar"), "1");
		scan("com.x", "0", "p.q", "0", "p.r", "0");
		assertEquals("NLj.jar", cache.getVID("p.r")[0].getLocation());
		assertNull(cache.getDescrip("META-INF"));
		write(a, "a2");
		write(b, "b2");
		jar(new File(home, "m/lib/j.jar"), "2");
		// Two changed class files raise com.x only once, to 1, and the changed jar raises p.q,
		// whose entry it holds.
		scan("com.x", "1", "p.q", "1");
		// The same content with a new time leaves the versions as they were, because the digest
		// decides.
		write(a, "a2");
		a.setLastModified(0);
		scan("com.x", "1", "p.q", "1");
	}

	@Test
	public void syncFromMasterRetriesOncePerSecond() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		// failures is an array so the handler lambda can change it. The handler answers 500 until
		// the call count passes it and writes the four-map body either way.
		final int[] failures = { 2 };
		HttpServer master = HttpServer.create(new InetSocketAddress(9170), 0);
		master.createContext("/CodeSynServlet", ex -> {
			Map<String, VID[]> vids = new HashMap<String, VID[]>();
			vids.put("s", new VID[] { new VID("NLs.jar", "7") });
			ex.sendResponseHeaders(calls.incrementAndGet() > failures[0] ? 200 : 500, 0);
			try (OutputStream out = ex.getResponseBody()) {
				NetObjectOutputStream.writeObject(out, new Object[] { vids, new HashMap<>(), new HashMap<>(), new HashMap<>() });
			}
		});
		master.start();
		try {
			// With failures at 2, the third call succeeds, which is one try plus the two retries
			// asked for, and the VID from the body is stored.
			assertTrue(ScanService.syncFromMaster(2));
			assertEquals(3, calls.get());
			assertEquals("7", cache.getVID("s")[0].getPid());
			calls.set(0);
			failures[0] = 9;
			// With one retry both calls fail, and the pause between them makes the whole call take
			// at least a second.
			long t = System.currentTimeMillis();
			assertFalse(ScanService.syncFromMaster(1));
			assertEquals(2, calls.get());
			assertTrue(System.currentTimeMillis() - t >= 1000);
		} finally {
			master.stop(0);
		}
	}
}
