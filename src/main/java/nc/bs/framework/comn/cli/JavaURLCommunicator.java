/*
 * Sends one serialized InvocationInfo to a server over a URL connection and reads back the Result
 * object. When cookies are enabled, the session cookie is kept JVM-wide in the system property
 * "jsessionid.cookie": request sends it if present, and otherwise captures it from the response's
 * Set-Cookie headers so later requests reuse it. Network and serialization failures are wrapped in
 * connector exceptions, and both streams are closed in finally.
 */
package nc.bs.framework.comn.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.comn.NetObjectInputStream;
import nc.bs.framework.comn.NetObjectOutputStream;
import nc.bs.framework.comn.Result;
import nc.bs.framework.exception.ConnectorException;
import nc.bs.framework.exception.ConnectorIOException;
import nc.bs.framework.exception.ConnectorSocketException;
import nc.bs.logging.Logger;

public class JavaURLCommunicator implements ClientCommunicator {
	private static final long serialVersionUID = 1018671347858423060L;

	/**
	 * Read once at class load; any value other than "true" (case-insensitive) turns cookie sending
	 * and capturing off.
	 */
	private static boolean  ENABLE_COOKIE = Boolean.valueOf(System.getProperty("nc.enableCookie", "true")).booleanValue();
	
	public Object request(InvocationInfo ii, String url)
			throws ConnectorException {
		Result result = null;
		URLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			URL serverURL = null;
			try {
				serverURL = new URL(url);
			} catch (MalformedURLException me) {
				throw new ConnectorSocketException(
						"Malformed url: "+url);
			}
			try {
				long startTime = System.currentTimeMillis();
				urlc = serverURL.openConnection();
				urlc.setDoOutput(true);
				
				String sessionid = null;
				if(ENABLE_COOKIE){
					sessionid = System.getProperty("jsessionid.cookie");
					if(sessionid != null)
						((HttpURLConnection)urlc).setRequestProperty("Cookie", sessionid);//SUPPRESS CHECKSTYLE
				}
				// The request body must be fully written and flushed before getInputStream, which
				// sends the request and waits for the response.
				out = urlc.getOutputStream();
				NetObjectOutputStream.writeObject(out,ii);	
				out.flush();
				long spendTime = System.currentTimeMillis() - startTime;
				Logger.debug("Invoke " + ii.getServicename() + "." + ii.getMethodName() + " write info to server spend time: " + spendTime);
				// ok write ii
				// read result
				startTime = System.currentTimeMillis();
				in = urlc.getInputStream();
				//在javaURLCommunicator客户端中因为没有记录上下文，所以需要重新转型一下
				result = (Result) NetObjectInputStream.readObject(in, null);
				if(ENABLE_COOKIE){
					// A cookie is captured only when none was sent, so an existing stored cookie
					// is never replaced here.
					if(sessionid == null){			
						List<String> cookieVal = urlc.getHeaderFields().get("Set-Cookie");			
						sessionid = jsessionIdCookie(cookieVal);
						if(sessionid != null)
							System.setProperty("jsessionid.cookie", sessionid);
					}
				}
				spendTime = System.currentTimeMillis() - startTime;
				Logger.debug("Invoke " + ii.getServicename() + "." + ii.getMethodName() + " read result from server spend time: " + spendTime);
			} catch (SocketException se) {
				throw new ConnectorSocketException(
						"Remote request socket error", se);				
			} catch (IOException e) {
				throw new ConnectorIOException(
						"Remote request error", e);
			} catch(Exception exp){
				throw new ConnectorException("Read/Witer object error", exp);
			}
		} finally {
			// Close failures are ignored so they cannot hide the result or the exception already
			// thrown.
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * For each Set-Cookie value, drops the attributes after the first ';' and returns the first
	 * non-blank pair containing JSESSIONID or jsessionid. For example, "JSESSIONID=ab12; Path=/"
	 * gives "JSESSIONID=ab12". Returns null for a null list or when no entry matches.
	 */
	private static String jsessionIdCookie(List<String> list){
		if(list != null){
			for(String s :list){
				int index = s.indexOf(";");
				if(index > 0)
					s = s.substring(0, index);
				if( s.trim().length() > 0){
					if(s.indexOf("JSESSIONID")>=0 || s.indexOf("jsessionid")>=0){
						return s;
					}
				}
			}
		}
		return null;
	}

}
