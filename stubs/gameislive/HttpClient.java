// Stand-in replacement for the portal's client library (gameislive), written from LoginPayFlow's calls.
package gameislive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

	/**
	 * Sends the request through the MIDP connection framework and returns the answer's body.
	 * useProxy and proxy are not used: there is no operator gateway here, so every request is a
	 * plain connection. A connection that fails, or an answer other than 200, is an exception.
	 */
	public static final HttpResponse execute(HttpRequest request, boolean useProxy, String proxy) throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(locate(request.url));
		try {
			c.setRequestMethod(request.method);
			if (request.headers != null) {
				for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					c.setRequestProperty(key, (String) request.headers.get(key));
				}
			}
			if (request.body != null && HttpConnection.POST.equals(request.method)) {
				OutputStream out = c.openOutputStream();
				out.write(request.body);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			InputStream in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;)
				data.write(buffer, 0, n);
			in.close();
			HttpResponse r = new HttpResponse();
			r.data = data.toByteArray();
			return r;
		} finally {
			c.close();
		}
	}

	/**
	 * The portal's URLs name its own host; the system property portal.host ("host:port"), when
	 * set, replaces that part so that a stand-in portal can answer.
	 */
	static final String locate(String url) {
		String host = System.getProperty("portal.host");
		int start = url.indexOf("://") + 3;
		if (host == null || host.length() == 0 || start < 3)
			return url;
		int end = url.indexOf('/', start);
		return url.substring(0, start) + host + (end < 0 ? "" : url.substring(end));
	}
}
