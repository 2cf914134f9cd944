/*
 * Sends a form-encoded POST body and decodes the reply as one size-framed object.
 */
package nc.bs.framework.codesync.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nc.bs.framework.comn.NetObjectInputStream;

/**
 * Posts a code sync request to a server's CodeSynServlet and reads the object that it replies.
 */
public class DownloadService {

	public static Object post(String url, String param) throws IOException, ClassNotFoundException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				// param is sent as is, so the caller must already have URL-encoded it.
				out.write(param.getBytes("UTF-8"));
			}
			// HttpURLConnection throws an IOException here when the server answers with an error
			// status.
			try (InputStream in = conn.getInputStream()) {
				return NetObjectInputStream.readObject(in, null);
			}
		} finally {
			// Disconnects on every path, success or failure.
			conn.disconnect();
		}
	}
}
