/*
 * Records call rounds, either appending them to a local file or pushing them to network listeners.
 * writeCDR is the single entry point: under a class-wide lock it resolves the config path under
 * the NC home, loads cdr-conf.properties, filters the object by CdrMode, then dispatches by
 * WriteMode. All settings live in static fields that are filled lazily on first use and never
 * reset, so a config change takes effect only after the class is reloaded. getSeqNo also supplies
 * the id that every new Round is stamped with.
 */
package nc.bs.framework.comn.cdr;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.comn.Result;
import nc.bs.logging.Log;

@SuppressWarnings({"unused"})
public class NcRecorder {

    private static boolean cdrEnable = true;
    private static Properties confProps = null;

    private static String confFN = null;

    // Guards config loading and the whole write path; because getSeqNo uses seqNoLock instead, new
    // Round ids can be drawn while a write holds this lock.
    private static byte[] lock = new byte[0];
    private static byte[] seqNoLock = new byte[0];

    private static String cdrFN = null;

    private static final String CONF_FILE_NAME = "cdr-conf.properties";
    private static final String CONF_ITEM_CDRSTARTUP = "CdrStartup";
    private static final String CONF_ITEM_PREFIX = "FN_prefix";
    private static final String CONF_ITEM_EXTENT = "FN_extent";

    private static final String CONF_ITEM_CDR_MODE = "CdrMode";
    private static final String CONF_CDR_MODE_REQ_RES = "RequestResult";
    private static final String CONF_CDR_MODE_REQ_ONLY = "RequestOnly";
    private static final String CONF_CDR_MODE_RES_ONLY = "ResultOnly";

    private static final String CONF_ITEM_WRITE_MODE = "WriteMode";
    private static final String CONF_WRITE_MODE_FILE = "LocalFile";
    private static final String CONF_WRITE_MODE_NETWORK = "NetWork";

    private static final String CONF_ITEM_LISTEN_PORT = "ListenPort";
    private static final String CONF_ITEM_MAX_LISTENER = "MaxListenerCount";

    private static final String STR_TRUE = "true";

    private static final int DEF_LISTENING_PORT = 5918;
    private static final int DEF_LISTENING_CLIENT_LIMIT = 10;

    private static int listenPort = -1;
    private static int maxListeners = -1;

    private static Long seqNo = 0L;

    private static Log log = Log.getInstance(NcRecorder.class);

    // Shifts the current time left by eight bits and counts up within the same millisecond: at
    // time 1000 the first call returns 256000, a second call in that millisecond returns 256001,
    // and the first call at 1001 returns 256256.
    public static Long getSeqNo() {
        synchronized (NcRecorder.seqNoLock) {
            long tm = System.currentTimeMillis();
            if ((seqNo.longValue() >> 8) != tm) {
                seqNo = tm << 8;
            } else {
                seqNo++;
            }
            return seqNo;
        }
    }

    // Resolves the path to <NCHome>/ierp/bin/cdr-conf.properties once and caches it; it stays null
    // while the NC home is unknown.
    private static String getConfFileName() {
        if (null == confFN) {
            String ncHome = RuntimeEnv.getInstance().getNCHome();
            if (null != ncHome)
                confFN = String.format("%s/ierp/bin/%s", ncHome, CONF_FILE_NAME);
        }
        return confFN;
    }

    // Loads only while confProps is null. Recording stays enabled only when CdrStartup is present
    // and equals "true" exactly, so "TRUE" or a missing key turns it off.
    private static void readCdrConf() throws IOException {
        if (null == confProps) {
            confProps = new Properties();
            try (FileInputStream fis = new FileInputStream(confFN)) {
                confProps.load(fis);
            }

            String willRecord = confProps.getProperty(CONF_ITEM_CDRSTARTUP);
            if (null == willRecord) {
                cdrEnable = false;
            } else {
                if (!willRecord.equals(STR_TRUE)) {
                    cdrEnable = false;
                }
            }
        }
    }

    // Builds <NCHome>/nclogs/<FN_prefix>_<year-month-day>.<FN_extent> once and reuses it
    // afterwards, adding one to Calendar's zero-based month and leaving month and day unpadded. It
    // returns null, caching nothing, while recording is off or either name property is missing.
    private static String makeCdrFileName() {
        if (null != cdrFN) {
            return cdrFN;
        }
        if (!cdrEnable) {
            return cdrFN;
        }

        String prefix = confProps.getProperty(CONF_ITEM_PREFIX);
        if (null == prefix) {
            return cdrFN;
        }

        String extent = confProps.getProperty(CONF_ITEM_EXTENT);
        if (null == extent) {
            return cdrFN;
        }

        Calendar cal = Calendar.getInstance();
        String date = String.format("%d-%d-%d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DATE));

        cdrFN = String.format("%s/nclogs/%s_%s.%s",
            RuntimeEnv.getInstance().getNCHome(),
            prefix,
            date,
            extent);

        return cdrFN;
    }

    // Requires recording enabled, a known config path, a non-null object and a CdrMode. A Round
    // then passes in any mode, as does anything in RequestResult mode. In RequestOnly or
    // ResultOnly mode, other objects pass only when their class name contains InvocationInfo or
    // Result. An unknown mode records nothing.
    private static boolean writeCheck(Object obj) {
        boolean needWrite = false;

        if (!cdrEnable) {
            return needWrite;
        }

        if (null == confFN) {
            return needWrite;
        }
        if (null == obj) {
            return needWrite;
        }

        String cdrMode = confProps.getProperty(CONF_ITEM_CDR_MODE);
        if (null == cdrMode) {
            return needWrite;
        }

        if (obj instanceof Round || (cdrMode.equals(CONF_CDR_MODE_REQ_RES))) {
            needWrite = true;
            return needWrite;
        }

        if (cdrMode.equals(CONF_CDR_MODE_REQ_ONLY)) {
            if (null == obj) {
                return needWrite;
            }

            String objString = obj.getClass().toString();
            if (objString.contains(InvocationInfo.class.getSimpleName())) {
                needWrite = true;
                return needWrite;
            }
            return needWrite;
        }

        if (cdrMode.equals(CONF_CDR_MODE_RES_ONLY)) {
            if (null == obj) {
                return needWrite;
            }

            String objString = obj.getClass().toString();
            if (objString.contains(Result.class.getSimpleName())) {
                needWrite = true;
                return needWrite;
            }
            return needWrite;
        }

        return needWrite;
    }

    // Returns quietly when no file name could be built, so a missing prefix or extension disables
    // file output without an error.
    private static void write2File(Object obj) throws IOException {
        makeCdrFileName();
        if (null == cdrFN) {
            return;
        }
        Obj2Bin.writeObject(obj, cdrFN);
    }

    // Reads ListenPort once; a missing value gives 5918 and anything lower is raised to 5918, so
    // 80 becomes 5918 while 6000 stays. A non-numeric value throws NumberFormatException.
    private static void getListenPort() {
        if (-1 == listenPort) {
            String lPort = confProps.getProperty(CONF_ITEM_LISTEN_PORT);
            listenPort = DEF_LISTENING_PORT;
            if (null != lPort) {
                listenPort = Integer.parseInt(lPort);
                if (listenPort < DEF_LISTENING_PORT) {
                    listenPort = DEF_LISTENING_PORT;
                }
            }
        }
    }

    // Reads MaxListenerCount once, defaulting to 10 with no range check. CdrServer stops accepting
    // while its client count is at or above this, so 0 lets no listener register.
    private static void getMaxListeners() {
        if (-1 == maxListeners) {
            String mls = confProps.getProperty(CONF_ITEM_MAX_LISTENER);
            maxListeners = DEF_LISTENING_CLIENT_LIMIT;
            if (null != mls) {
                maxListeners = Integer.parseInt(mls);
            }
        }
    }

    // Builds the service:module:method key that listeners register under, giving null:null:null
    // when the round has no invocation info.
    private static String getMethodString(Round round) {
        if (null == round) {
            return null;
        }

        InvocationInfo ii = round.getInvocationInfo();
        if (null == ii) {
            return String.format("null:null:null");
        }

        return String.format("%s:%s:%s",
            ii.getServicename(),
            ii.getModule(),
            ii.getMethodName());
    }

    private static String getIP(Round round) {
        if (null == round) {
            return null;
        }

        InvocationInfo ii = round.getInvocationInfo();
        if (null == ii) {
            return "null";
        }
        return ii.getClientHost();
    }

    // Takes the method key and client host from the request round but sends the other round, and
    // sends nothing when the request is null. writeCDR already holds this lock, and Java monitors
    // may be re-entered by the same thread. initServer starts the server only on its first call.
    private static void write2NetWork(Round request, Round round) throws IllegalArgumentException, IOException {
        synchronized (NcRecorder.lock) {
            getListenPort();
            getMaxListeners();
        }

        Obj2Net.initServer(listenPort, maxListeners);

        String methodStr = getMethodString(request);
        if (null == methodStr) {
            return;
        }
        String ip = getIP(request);
        if (null == ip) {
            return;
        }

        log.debug("NC_CDR write2NetWork: methodString=" + methodStr + ", ip=" + ip);

        Obj2Net.writeObject(round, methodStr, ip);
    }

    // The lock spans the whole call, so concurrent records are handled one at a time. Only a
    // WriteMode of exactly LocalFile writes to a file; a missing or other value goes to the
    // network.
    public static void writeCDR(Round request, Round round) throws IOException {
        synchronized (NcRecorder.lock) {
            getConfFileName();
            readCdrConf();

            if (!writeCheck(round)) {
                return;
            }

            String wMode = confProps.getProperty(CONF_ITEM_WRITE_MODE);
            if (null == wMode) {
                write2NetWork(request, round);
            } else if (wMode.equals(CONF_WRITE_MODE_FILE)) {
                write2File(round);
            } else if (wMode.equals(CONF_WRITE_MODE_NETWORK)) {
                write2NetWork(request, round);
            } else {
                write2NetWork(request, round);
            }
        }
    }

}
