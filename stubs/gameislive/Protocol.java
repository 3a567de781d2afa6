package gameislive;

import java.util.Hashtable;

public final class Protocol {

	public static final String request(Hashtable params, boolean useProxy) throws Exception {
		throw new Exception("no connection");
	}

	public static final String[] split(String s, String separator) {
		return null;
	}

	public static final String recharge(String client, String version, String key, boolean useProxy, String url, String cp, int amount) throws Exception {
		throw new Exception("no connection");
	}
}
