package gameislive;

public final class HttpClient {

	public static final HttpResponse execute(HttpRequest request, boolean useProxy, String proxy) throws Exception {
		throw new Exception("no connection");
	}
}
