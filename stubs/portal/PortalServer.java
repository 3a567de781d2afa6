/*
 * Stand-in portal server: a plain local replacement of the sign-in and billing service that
 * LoginPayFlow talks to, for runs and tests on this machine (desktop Java, not part of the MIDlet).
 * It answers LoginPayFlow's five URLs in the formats the flow reads. Accounts live in memory while
 * it runs. It answers unpaid: the balance is short, top-up and deduction are refused, unless a
 * test credits an account through credit(), an in-process call with no URL.
 * Start: java -cp target/classes portal.PortalServer [port]  (port 9080 when none is given)
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PortalServer implements HttpHandler {

	// the flow tops up here; the client's portal.host setting points it at this server as well
	static final String ADD_COIN_URL = "http://wap.playportal.example:9080/gs/feaddcoin.do?";

	HttpServer server;
	Hashtable passwords = new Hashtable(); // user name -> password
	Hashtable users = new Hashtable(); // login key -> user name
	Hashtable coins = new Hashtable(); // user name -> Integer, only what credit() gave
	int serial;

	/** Serves on the loopback address; port 0 takes a free one. */
	public PortalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gs/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		PortalServer s = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 9080);
		System.out.println("stand-in portal on 127.0.0.1:" + s.port());
	}

	public final int port() {
		return server.getAddress().getPort();
	}

	public final void stop() {
		server.stop(0);
	}

	/** For tests only: gives the account coins (100 a yuan). */
	public final synchronized void credit(String user, int amount) {
		coins.put(user, Integer.valueOf(balance(user) + amount));
	}

	final int balance(String user) {
		Integer n = (Integer) coins.get(user);
		return n == null ? 0 : n.intValue();
	}

	public final void handle(HttpExchange x) throws IOException {
		String query = x.getRequestURI().getRawQuery();
		if ("POST".equals(x.getRequestMethod()))
			query = new String(readAll(x.getRequestBody()), "UTF-8");
		Hashtable p = new Hashtable();
		String[] pairs = (query == null ? "" : query).split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				p.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		String path = x.getRequestURI().getPath();
		byte[] answer;
		synchronized (this) {
			answer = answer(path.substring(path.lastIndexOf('/') + 1), p);
		}
		x.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		OutputStream out = x.getResponseBody();
		if (answer != null)
			out.write(answer);
		out.close();
	}

	final byte[] answer(String page, Hashtable p) throws IOException {
		String user = (String) users.get(String.valueOf(p.get("k")));
		// 4 yuan for op 1, else 2, as LoginPayFlow tells the player
		int price = "1".equals(p.get("op")) ? 400 : 200;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (page.equals("fereg.do")) {
			serial++;
			user = "player" + serial;
			passwords.put(user, "pw" + serial);
			return ("0," + user + ",pw" + serial).getBytes("UTF-8");
		} else if (page.equals("felogin.do")) {
			Object name = p.get("u");
			if (name != null && passwords.containsKey(name) && passwords.get(name).equals(p.get("p")))
				user = (String) name;
			if (user == null)
				return "-1,wrong user name, password or key".getBytes("UTF-8");
			String key = "key" + (++serial);
			users.put(key, user);
			return ("0," + key + ",0,0," + user).getBytes("UTF-8");
		} else if (page.equals("fechargecheck.do")) {
			if (user == null) {
				out.writeByte(-1);
				out.writeUTF("not signed in");
			} else {
				boolean enough = balance(user) >= price;
				out.writeByte(enough ? 2 : 1);
				out.writeUTF(enough ? "can pay" : "not enough");
				out.writeUTF(ADD_COIN_URL);
				out.writeUTF("log" + (++serial));
			}
		} else if (page.equals("fechargeuse.do")) {
			if (user != null && balance(user) >= price) {
				coins.put(user, Integer.valueOf(balance(user) - price));
				out.writeByte(0);
			} else {
				out.writeByte(-1);
				out.writeUTF("refused");
			}
		} else if (page.equals("feaddcoin.do")) {
			return "-1,top-up is not available".getBytes("UTF-8");
		} else
			return null;
		return bytes.toByteArray();
	}

	static final byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) > 0;)
			data.write(buffer, 0, n);
		return data.toByteArray();
	}
}
