package gameislive;

import java.util.Hashtable;

public final class HttpRequest {

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
	}
}
