/*
 * Checks code sync end to end over CodeSynServlet. Master m runs in this JVM on 9150, and peer1
 * runs in a child JVM on 9151, started only when first needed. Each request goes through
 * DownloadService.post with a TYPE parameter. Setup starts m once in a child JVM and kills it,
 * changes files, then starts m here, so this start sees the changes against the first. The tests
 * share the master's home and caches, so each checks packages the others leave alone or compares
 * versions relative to what it read first.
 */
package nc.bs.framework.codesync;

import static org.junit.Assert.*;
import static stub.TestServers.*;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import nc.bs.framework.VID;
import nc.bs.framework.codesync.client.DownloadService;
import nc.bs.framework.codesync.client.Util;

/** The jobs of code sync: master m in this JVM, peer1 in a child JVM. */
public class CodeSyncServerTest {
	static final String M = "http://localhost:9150/CodeSynServlet", P = "http://localhost:9151/CodeSynServlet";
	static File home;
	static Process peer;

	static File f(String path) {
		return new File(home, path);
	}

	/**
	 * Both entries share one jar, so com.a and com.b share the location NLab.jar and are versioned
	 * together.
	 */
	static void jar(File file, String content) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String e : new String[] { "com/a/A.class", "com/b/B.class" }) {
				out.putNextEntry(new ZipEntry(e));
				out.write(content.getBytes());
			}
		}
	}

	static Object post(String url, String param) throws Exception {
		return DownloadService.post(url, param);
	}

	static VID vid(String url, String pkg) throws Exception {
		return ((VID[]) post(url, "TYPE=downloadSpecificPVID&PACKAGE=" + pkg))[0];
	}

	/**
	 * The master's version of the package, parsed as an int so tests can compare by adding one.
	 */
	static int pid(String pkg) throws Exception {
		return Integer.parseInt(vid(M, pkg).getPid());
	}

	static String str(Object map) {
		StringBuilder b = new StringBuilder();
		// Sorts by package via TreeMap and writes "pkg@loc=pid " for each VID, so two maps with
		// the same entries give equal strings whatever their order.
		for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) map).entrySet())
			for (VID v : (VID[]) e.getValue())
				b.append(e.getKey() + "@" + v.getLocation() + "=" + v.getPid() + " ");
		return b.toString();
	}

	static synchronized void peer() throws Exception {
		// Synchronized and started only once, so peer1 is shared by every test that needs it.
		if (peer == null)
			peer = startChild(home, "peer1", 9151);
	}

	@BeforeClass
	public static void start() throws Exception {
		home = nchome("master=m", "m.url=" + url(9150), "peer1.url=" + url(9151));
		f("modules/modA/lib").mkdirs();
		jar(f("modules/modA/lib/ab.jar"), "1");
		write(f("modules/modA/classes/com/c/C.class"), "c1");
		write(f("modules/modA/classes/Root.class"), "r");
		write(f("modules/modB/classes/com/d/D.class"), "d");
		write(f("modules/modB/resources/lang/msg.properties"), "a=1");
		// a first start, then a change, then the next start in this JVM
		startChild(home, "m", 9150).destroyForcibly().waitFor();
		// The first start has been killed and waited for, which frees port 9150. Now one file
		// changes and package com.e is added before the second start.
		write(f("modules/modB/resources/lang/msg.properties"), "a=2");
		write(f("modules/modB/classes/com/e/E.class"), "e");
		startHere(home, "m");
	}

	@Test
	public void masterStartVersionsEveryLocationAndLogsChanges() throws Exception {
		// Each of the four caches is written in bin and backed up in bin/versionback.
		for (String c : new String[] { "digest", "version55", "pkgvid", "pkgdesc" }) {
			assertTrue(c, f("bin/" + c + ".cache").exists());
			assertTrue(c, f("bin/versionback/" + c + ".cache").exists());
		}
		assertEquals("NLab.jar", vid(M, "com.a").getLocation());
		assertEquals("NLab.jar", vid(M, "com.b").getLocation());
		assertEquals("P:" + f("modules/modA/classes").getPath().hashCode(), vid(M, "com.c").getLocation());
		VID lang = vid(M, "lang");
		assertEquals("NR" + f("modules/modB/resources").getPath().hashCode(), lang.getLocation());
		// lang is at 1 because msg.properties changed between the two starts.
		assertEquals("1", lang.getPid());
		String log = new String(Files.readAllBytes(f("bin/versionback/change.log").toPath()));
		assertTrue(log, log.contains(f("modules/modB/resources/lang") + ") changed"));
		assertTrue(log, log.contains(f("modules/modB/classes/com/e") + ") newly added"));
	}

	/**
	 * Runs FileVersionManager's main in a fresh JVM with that home, sends all its output to
	 * fvm.out and returns the exit code.
	 */
	static int fileVersionManager(File h) throws Exception {
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dnc.server.location=" + h,
				"nc.bs.framework.codesync.scanner.FileVersionManager").redirectErrorStream(true)
						.redirectOutput(new File(h, "fvm.out")).start().waitFor();
	}

	@Test
	public void fileVersionManagerWritesEmptyCachesOrRefuses() throws Exception {
		File h = nchome();
		// An empty home gets empty digest and version55 caches and exit code 0.
		assertEquals(0, fileVersionManager(h));
		assertEquals(Collections.emptyMap(), Util.readFromFile(h + "/bin/digest.cache"));
		assertEquals(Collections.emptyMap(), Util.readFromFile(h + "/bin/version55.cache"));
		new File(h, "bin/digest.cache").delete();
		// A version55.cache without a digest.cache is refused with exit code 1 and a message.
		assertEquals(1, fileVersionManager(h));
		String out = new String(Files.readAllBytes(new File(h, "fvm.out").toPath()));
		assertTrue(out, out.contains("version55.cache exist but nchome/bin/digest.cache not found"));
	}

	@Test
	public void rescanRaisesChangedVersionsByOne() throws Exception {
		int a = pid("com.a"), c = pid("com.c"), d = pid("com.d");
		// same length and time, so that only the rescan, not the poller, sees the change
		File jar = f("modules/modA/lib/ab.jar"), cls = f("modules/modA/classes/com/c/C.class");
		long t1 = jar.lastModified(), t2 = cls.lastModified();
		jar(jar, "2");
		write(cls, "c2");
		jar.setLastModified(t1);
		cls.setLastModified(t2);
		assertEquals("COMPLETE", post(M, "TYPE=rescan"));
		// com.a and com.b rise together because they share the jar, com.c rises alone, and the
		// untouched com.d keeps its version.
		assertEquals(a + 1, pid("com.a"));
		assertEquals(a + 1, pid("com.b"));
		assertEquals(c + 1, pid("com.c"));
		assertEquals(d, pid("com.d"));
	}

	@Test
	public void syncVIDCacheAnswersFourMaps() throws Exception {
		// syncVIDCache answers four maps. The first equals what downloadPVIDs gives, and the
		// second maps a package to a set of descriptors holding path and location name.
		Object[] data = (Object[]) post(M, "TYPE=syncVIDCache");
		assertEquals(4, data.length);
		for (Object map : data)
			assertTrue(map instanceof Map);
		assertEquals(str(post(M, "TYPE=downloadPVIDs")), str(data[0]));
		PackageDescriptor pd = (PackageDescriptor) ((Set<?>) ((Map<?, ?>) data[1]).get("com.a")).iterator().next();
		assertEquals(f("modules/modA/lib/ab.jar").getPath(), pd.getPath());
		assertEquals("NLab.jar", pd.getClassPath());
	}

	@Test
	public void downloadsAnswerVIDsAndFilesOrNull() throws Exception {
		Map<?, ?> all = (Map<?, ?>) post(M, "TYPE=downloadPVIDs");
		assertTrue(all.keySet().containsAll(Arrays.asList("com.a", "com.b", "com.c", "com.d", "com.e", "lang")));
		assertNull(post(M, "TYPE=downloadSpecificPVID&PACKAGE=no.such"));
		// downloadpackage maps entry path to bytes for the named package only, so com/b/B.class in
		// the same jar is left out.
		Map<?, ?> files = (Map<?, ?>) post(M, "TYPE=downloadpackage&PACKAGE=com.a&LOCATION=NLab.jar");
		assertEquals(Collections.singleton("com/a/A.class"), files.keySet());
		files = (Map<?, ?>) post(M, "TYPE=downloadpackage&PACKAGE=com.d&LOCATION=" + vid(M, "com.d").getLocation());
		assertArrayEquals("d\n".getBytes(), (byte[]) files.get("com/d/D.class"));
		// The reply is null for an unknown package, for a package not in that location, and for
		// the default package of Root.class.
		for (String p : new String[] { "no.such", "com.d", "default" })
			assertNull(p, post(M, "TYPE=downloadpackage&LOCATION=NLab.jar&PACKAGE=" + p));
	}

	@Test
	public void noOrUnknownTypeGetsEmptyReply() throws Exception {
		// With no TYPE or an unknown one the reply has no body, so reading it throws EOFException,
		// and the next request is still answered.
		for (String param : new String[] { "", "TYPE=bogus" }) {
			try {
				post(M, param);
				fail(param);
			} catch (EOFException e) {
			}
		}
		assertNotNull(post(M, "TYPE=downloadPVIDs"));
	}

	@Test
	public void peerSyncsAtStartAndWhenNotified() throws Exception {
		peer();
		// packages that no other test changes: the peer has them from its start
		for (String p : new String[] { "com.d", "com.e", "lang" })
			assertEquals(vid(M, p).getLocation() + vid(M, p).getPid(), vid(P, p).getLocation() + vid(P, p).getPid());
		// After notifySyncVersion answers COMPLETE, the peer's whole version map equals the
		// master's.
		assertEquals("COMPLETE", post(P, "TYPE=notifySyncVersion"));
		assertEquals(str(post(M, "TYPE=downloadPVIDs")), str(post(P, "TYPE=downloadPVIDs")));
	}

	@Test
	public void peerRescanAnswersFailedWhenMasterIsDown() throws Exception {
		// This cluster has its own ports, 9152 and 9153. With m2 killed, a rescan on p2 answers
		// FAILED.
		File h = nchome("master=m2", "m2.url=" + url(9152), "p2.url=" + url(9153));
		Process m2 = startChild(h, "m2", 9152), p2 = startChild(h, "p2", 9153);
		m2.destroyForcibly().waitFor();
		assertEquals("FAILED", post("http://localhost:9153/CodeSynServlet", "TYPE=rescan"));
		p2.destroyForcibly();
	}

	@Test
	public void fileChangeOnMasterRescansAndResyncsPeers() throws Exception {
		peer();
		File g = f("modules/modB/classes/com/g/G.class");
		g.getParentFile().mkdirs();
		// The file is written elsewhere and then renamed, so it appears whole. The loop polls the
		// peer up to 100 × 200 ms until it knows com.g, which starts at version 0.
		write(f("g.tmp"), "g").renameTo(g);
		for (int i = 0; i < 100 && post(P, "TYPE=downloadSpecificPVID&PACKAGE=com.g") == null; i++)
			Thread.sleep(200);
		assertEquals("0", vid(P, "com.g").getPid());
	}
}
