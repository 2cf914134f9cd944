/*
 * Turns component names into client-side proxies by asking a remote metadata service, then caching
 * both the metadata and the proxies. lookup calls getMetaOnDemand, which checks namedMetasMap and
 * otherwise sends a "lookup" InvocationInfo through the ClientCommunicator; the metadata returned
 * is indexed by name and by alias. spFactory then builds a proxy from the component's interface
 * classes. Constructors that take a module call init: outside the server, it fetches a version
 * string, preloads metadata from "<version>.umv", and starts a daemon thread that appends newly
 * fetched metadata to that file, one '|'-separated line per component.
 */
package nc.bs.framework.comn.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import nc.bs.framework.aop.WrapWeaver;
import nc.bs.framework.common.ComponentMetaVO;
import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.comn.Result;
import nc.bs.framework.exception.ComponentException;
import nc.bs.framework.exception.ComponentNotFoundException;
import nc.bs.framework.exception.ConnectorException;
import nc.bs.framework.exception.ConnectorIOException;
import nc.bs.framework.exception.InvalidException;
import nc.bs.logging.Logger;

/**
 * The resolver to resolve the component meta. It will store the metas on
 * demands and store them to flushed into desk.
 */
public class RemoteResolverImpl implements RemoteResolver {

	private static final String REMOTE_RESOLVER_SERVICE_NAME = "nc.bs.framework.server.RemoteMetaContext";
	private static final String REMOTE_RESOLVER_METHOD_NAME = "lookup";
	private static Class[] REMOTE_RESOLVER_METHOD_ARGS_TYPE = new Class[] {
			String.class };

	private ServiceProxyFactory spFactory;

	private ClientCommunicator cc;

	private String dispatchURL;

	private String module;

	private String service;

	private String version;

	/**
	 * Keys are component names and aliases, so several keys can map to the same meta.
	 */
	private Map<String,ComponentMetaVO> namedMetasMap = new ConcurrentHashMap<String,ComponentMetaVO>();

	/**
	 * Keyed by the meta's own name rather than the requested name, so a lookup by alias returns
	 * the same proxy.
	 */
	private Map<String,Object> proxyMap = new ConcurrentHashMap<String,Object>();
	
	/**
	 * Holds metas fetched from the server; the writer thread started in init takes them and
	 * appends them to the version file.
	 */
	private BlockingQueue<ComponentMetaVO> queue = new LinkedBlockingQueue<ComponentMetaVO>();

	public RemoteResolverImpl(ServiceProxyFactory factory, ClientCommunicator cc,
			String dispatchURL, String module) {
		this.spFactory = factory;
		this.cc = cc;
		this.dispatchURL = dispatchURL;
		this.module = module;
		this.service = REMOTE_RESOLVER_SERVICE_NAME;
		// For example, module "uap" gives "nc.bs.framework.server.RemoteMetaContext.uap"; a null
		// or blank module keeps the base name.
		if (module != null && !"".equals(module.trim()))
			this.service = this.service + "." + module;

		// Runs last because init calls lookup, which needs cc, dispatchURL, service and module to
		// be set already.
		init();
	}
	
	public RemoteResolverImpl(ClientCommunicator cc, String dispatchURL,
            String module) {
		this.spFactory = new ServiceProxyFactoryImpl();
        this.cc = cc;
        this.module = module;
        this.dispatchURL = dispatchURL;
        this.service = REMOTE_RESOLVER_SERVICE_NAME;

        if (module != null && !"".equals(module.trim()))
            this.service = this.service + "." + module;

        init();
    }

    /**
     * Unlike the module constructors, this constructor does not call init, so no metadata is read
     * from or written to a version file.
     */
    public RemoteResolverImpl(ClientCommunicator cc, String dispatchURL) {
    	this.spFactory = new ServiceProxyFactoryImpl();
        this.cc = cc;
        this.dispatchURL = dispatchURL;
        this.service = REMOTE_RESOLVER_SERVICE_NAME;
    }

    public RemoteResolverImpl(ServiceProxyFactory factory) {
    	this.spFactory = factory;
        this.cc = new JavaURLCommunicator();
        this.dispatchURL = "http://localhost:9080/ServiceDispatcherServlet";
        this.service = REMOTE_RESOLVER_SERVICE_NAME;
    }

    public RemoteResolverImpl() {
    	this.spFactory = new ServiceProxyFactoryImpl();
        this.cc = new JavaURLCommunicator();
        this.dispatchURL = "http://localhost:9080/ServiceDispatcherServlet";
        this.service = REMOTE_RESOLVER_SERVICE_NAME;
    }
	

	/**
	 * Returns the cached proxy for the component if there is one. Otherwise it loads each
	 * interface class named in the meta and asks spFactory for a proxy bound to the dispatch URL,
	 * communicator, module and name. An unknown name raises ComponentNotFoundException, and a meta
	 * without interfaces raises InvalidException.
	 */
	public Object lookup(String name) throws ComponentException,
			ConnectorIOException {
		ClassLoader loader = RemoteResolverImpl.class.getClassLoader();
		ComponentMetaVO metaVO = getMetaOnDemand(name);
		if (metaVO == null)
			throw new ComponentNotFoundException(
					"No component with name: " + name + " found at server");
		Object serviceObj = proxyMap.get(metaVO.getName());
		if (serviceObj != null)
			return serviceObj;
		Class apis[] = null;

		try {
			if (metaVO.getInterfaces() != null) {
				String interfaces[] = metaVO.getInterfaces();
				apis = new Class[interfaces.length];
				for (int i = 0; i < apis.length; i++) {
					// Passing false loads each interface without running its static initializers,
					// using this class's loader.
					apis[i] = Class.forName(interfaces[i], false, loader);
				}
			}
		} catch (ClassNotFoundException cnfe) {
			throw new ConnectorException(
					"service is not defined as expected:" + name, cnfe);
		}
		if (apis == null) {
			throw new InvalidException("The service have no interface:" + name);
		}
		serviceObj = spFactory
				.create(apis, getDispatchServiceURL(), cc, metaVO.getModule(), metaVO.getName());
		// Only this one service name gets its proxy wrapped by a WrapWeaver before it is cached.
		if (name.equals("nc.bs.dbcache.intf.ICacheVersionBS")) {
			WrapWeaver w = new WrapWeaver();
			w.setWrapper("nc.ui.dbcache.version.ClientCacheVersionBS");
			serviceObj = w.weave(serviceObj);
		}
		proxyMap.put(metaVO.getName(), serviceObj);
		return serviceObj;
	}

	private ComponentMetaVO getLocalMetaVO(String name) {
		return namedMetasMap.get(name);
	}

	/**
	 * Checks the local index first and calls the server only on a miss. The server's result may be
	 * a single meta or an array; the first element is treated as the requested component, and all
	 * elements are indexed.
	 */
	private ComponentMetaVO getMetaOnDemand(String name) {
		ComponentMetaVO metaVO = getLocalMetaVO(name);
		ComponentMetaVO metas[] = null;
		if (metaVO == null) {
			InvocationInfo ii = new InvocationInfo(this.module,
					this.service, REMOTE_RESOLVER_METHOD_NAME,
					REMOTE_RESOLVER_METHOD_ARGS_TYPE, new Object[] { name });
			Result res = (Result) cc.request(ii, getDispatchServiceURL());
			// Component and runtime exceptions from the server are rethrown unchanged; any other
			// application exception is wrapped in a ConnectorException.
			if (res.appexception != null) {
				if (res.appexception instanceof ComponentException)
					throw (ComponentException) res.appexception;
				else if (res.appexception instanceof RuntimeException)
					throw (RuntimeException) res.appexception;
				else
					throw new ConnectorException(
							"Unexpected excepion occurred", res.appexception);
			}

			if (res.result.getClass().isArray())
				metas = (ComponentMetaVO[]) res.result;
			else {
				metas = new ComponentMetaVO[1];
				metas[0] = (ComponentMetaVO) res.result;
			}
			metaVO = metas[0];
			indexMetas(metas);
		}
		return metaVO;
	}

	/**
	 * Double-checked under the map lock so the first meta registered under a name wins. Metas
	 * whose module is "BizAppServer" are indexed but never queued, so they are not written to the
	 * file. Alias entries are put without a check, so they can overwrite earlier ones.
	 */
	private void indexMetas(ComponentMetaVO metas[]) {
		for (int i = 0; i < metas.length; i++)
			if (metas[i] != null
					&& namedMetasMap.get(metas[i].getName()) == null)
				synchronized (namedMetasMap) {
					if (namedMetasMap.get(metas[i].getName()) == null) {
						namedMetasMap.put(metas[i].getName(), metas[i]);
						if(!"BizAppServer".equals(metas[i].getModule()))
							queue.offer(metas[i]);
						String alias[] = metas[i].getAlias();
						if (alias != null) {
							for (int j = 0; j < alias.length; j++) {
								namedMetasMap.put(alias[j], metas[i]);
							}
						}
					}
				}
	}

	private String getDispatchServiceURL() {
		return dispatchURL;
	}
	
	/**
	 * Any failure while fetching the version is swallowed; version then stays null, and no file is
	 * loaded and no writer thread is started.
	 */
	private void init(){
		if(RuntimeEnv.getInstance().isRunningInServer())
			return;
		try{
			Object object = lookup("IMetaVersionService");
			if(object != null){
				Method m = object.getClass().getMethod("getVersion");
				version = (String)m.invoke(object);
			}
		}catch(Exception exp){
			
		}
		if(version != null){
			// The file lives in the client.code.dir directory, or in user.home when that property
			// is not set.
			final File clientHome = new File(System.getProperty("client.code.dir",System.getProperty("user.home")));
			final File f = new File(clientHome,version + ".umv");
			loadFromFile(f);
			Thread synThread = new Thread(){
				public void run() {
					RandomAccessFile raf = null;
					try{
						// "rwd" mode writes file content synchronously; seeking to the end makes
						// every later write an append.
						raf = new RandomAccessFile(f,"rwd");
						if(f.length() > 0)
							raf.seek(raf.length());
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					while(true){
						try{
							ComponentMetaVO vo = queue.take();
							String s = RemoteResolverImpl.this.toString(vo);
							if(raf == null){
								// Reopens the file after an earlier write error closed it and
								// cleared raf.
								raf = new RandomAccessFile(f,"rwd");
								raf.seek(raf.length());
							}
							raf.write((s+"\r\n").getBytes());
						}catch(Exception e){
							e.printStackTrace();
							if(raf != null){
								try{
									raf.close();
									raf = null;
								}catch(IOException ie){} 
							}
						}
					}
				}
			};
			// Daemon status keeps this endless loop from holding the JVM open at exit.
			synThread.setDaemon(true);
			synThread.start();
		}
	}
	
	/**
	 * Parses every line first, then adds only the names not already indexed, so metas fetched from
	 * the server take precedence. Lines that fail to parse are skipped, and any other read error
	 * is logged.
	 */
	private void loadFromFile(File f){
		if(f.exists()){
			FileInputStream fin = null;
			try{
				List<ComponentMetaVO> list = new ArrayList<ComponentMetaVO>();
				fin = new FileInputStream(f);
				InputStreamReader sr = new InputStreamReader(fin);
				BufferedReader bsr = new BufferedReader(sr);
				while(true){
					String  s = bsr.readLine();
					if(s == null)
						break;
					ComponentMetaVO vo = toComponentMetaVO(s);
					if(vo != null)
						list.add(vo);
				}
				for(ComponentMetaVO vo : list){
					if(namedMetasMap.get(vo.getName()) == null){
						 namedMetasMap.put(vo.getName(),vo);
						 String alias[] = vo.getAlias();
							if (alias != null) {
								for (int j = 0; j < alias.length; j++) {
									namedMetasMap.put(alias[j], vo);
								}
							}
					}
				}
				
			}catch(Exception e){
				Logger.error("",e);
			}finally{
				if(fin != null)
					try {
						fin.close();
					} catch (IOException e) {
					}
			}
		}
	}
	
	/**
	 * Parses "name|iface1,iface2|alias1,alias2|module|". For example, with "a.B|x.IB|bAl|m|": name
	 * "a.B", then s becomes "x.IB|bAl|m|" and interfaces ["x.IB"], then s becomes "bAl|m|" and
	 * alias ["bAl"], then s becomes "m|" and module "m". An empty name or empty interface field
	 * returns null.
	 */
	private ComponentMetaVO toComponentMetaVO(String s){
		int idx = s.indexOf('|');
		ComponentMetaVO metaVO = new ComponentMetaVO();
		if(valid(idx, s)){
			metaVO.setName(s.substring(0, idx));
		}else{
			return null;
		}
		if(idx < s.length() - 1)
			s = s.substring(idx + 1);
		
		idx = s.indexOf('|');
		if(valid(idx, s)){
			String temp = s.substring(0, idx);
			metaVO.setInterfaces(toArray(temp));
		}else{
			return null;
		}
		if(idx < s.length() - 1)
			s = s.substring(idx + 1);
		idx = s.indexOf("|");
		// An empty alias field, as in "a.B|x.IB||m|", gives idx 0 and therefore an empty alias
		// array.
		if(idx >= 0){
			String temp = s.substring(0, idx);
			metaVO.setAlias(toArray(temp));
			s = s.substring(idx + 1);
			idx = s.indexOf("|");
			if(valid(idx, s)){
				metaVO.setModule(s.substring(0,idx));
			}
			return metaVO;
		}
		return metaVO;
	}
	
	/**
	 * Writes the line format read by toComponentMetaVO: each list is comma-joined and its trailing
	 * comma is replaced by '|'. An empty alias list becomes a single '|', and the module with its
	 * '|' is added only when it is non-null.
	 */
	private String toString(ComponentMetaVO vo){
		StringBuilder sb = new StringBuilder();
		sb.append(vo.getName()).append("|");
		String strs[] = vo.getInterfaces();
		if(strs != null){
			for(int i = 0 ; i < strs.length ; i++){
				sb.append(strs[i]);
				sb.append(",");
			}
			sb.setCharAt(sb.length()-1, '|');
		}
		
		strs = vo.getAlias();
		if(strs != null && strs.length > 0){
			for(int i = 0 ; i < strs.length ; i++){
				sb.append(strs[i]);
				sb.append(",");
			}
			sb.setCharAt(sb.length()-1, '|');
		}else{
			sb.append("|");
		}
		if(vo.getModule() != null){
			sb.append(vo.getModule()).append("|");
		}
		return sb.toString();
	}
	/**
	 * Splits on commas, trims each token and drops empty ones; null gives an empty array.
	 */
	private static String[] toArray(String s) {
		if (s == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, ",");
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			token = token.trim();
			if (token.length() != 0)
				tokens.add(token);
		}
		return tokens.toArray(new String[tokens.size()]);
	}
	
	/**
	 * A field counts as valid only when the separator is found and is not at index 0, which means
	 * the field is non-empty.
	 */
	private boolean valid(int idx ,String s){
		return idx > 0 && idx < s.length();
	}
}
