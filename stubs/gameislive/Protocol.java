// Stand-in replacement for the portal's client library (gameislive), written from LoginPayFlow's calls.
package gameislive;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Protocol {

	/** GETs the "api.url" entry with the other entries as query parameters; returns the body. */
	public static final String request(Hashtable params, boolean useProxy) throws Exception {
		StringBuffer url = new StringBuffer((String) params.get("api.url"));
		if (url.toString().indexOf('?') < 0)
			url.append('?');
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equals("api.url"))
				continue;
			char last = url.charAt(url.length() - 1);
			if (last != '?' && last != '&')
				url.append('&');
			url.append(key).append('=').append(encode(String.valueOf(params.get(key))));
		}
		HttpResponse r = HttpClient.execute(new HttpRequest(url.toString(), "GET", null, null), useProxy, "");
		return new String(r.getData(), "UTF-8");
	}

	public static final String[] split(String s, String separator) {
		if (s == null)
			return null;
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = s.indexOf(separator, start)) >= 0; start = i + separator.length())
			parts.addElement(s.substring(start, i));
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Asks addCoinUrl to top the account of key up by amount; the answer is "code,total,amount". */
	public static final String recharge(String client, String version, String key, boolean useProxy, String url, String cp, int amount) throws Exception {
		Hashtable params = new Hashtable();
		params.put("api.url", url);
		params.put("c", client);
		params.put("v", version);
		params.put("k", key);
		params.put("cp", cp);
		params.put("a", String.valueOf(amount));
		return request(params, useProxy);
	}

	/** Percent-encodes the UTF-8 bytes of s (CLDC has no URLEncoder). */
	static final String encode(String s) throws Exception {
		byte[] b = s.getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
				out.append((char) c);
			else
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return out.toString();
	}
}
