// Stand-in replacement for the portal's client library (gameislive), written from LoginPayFlow's calls.
package gameislive;

import java.util.Hashtable;

public final class HttpRequest {

	String url;
	String method;
	byte[] body;
	Hashtable headers;

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}
}
