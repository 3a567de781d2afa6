package gameislive;

public final class HttpResponse {

	public final byte[] getData() {
		return null;
	}
}
