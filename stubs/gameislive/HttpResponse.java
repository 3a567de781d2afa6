// Stand-in replacement for the portal's client library (gameislive), written from LoginPayFlow's calls.
package gameislive;

public final class HttpResponse {

	byte[] data;

	public final byte[] getData() {
		return data;
	}
}
