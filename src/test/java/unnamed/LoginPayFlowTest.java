package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.PortalServer;
import quickgame.client.GameClient;
import quickgame.client.gui.DialogEvent;

/** LoginPayFlow over real HTTP against the stand-in portal on a loopback port. */
public class LoginPayFlowTest {

	static PortalServer portal;

	@BeforeClass
	public static void startPortal() throws Exception {
		Emulator.start();
		// Port 0 lets the system pick a free port, which port() then reports.
		portal = new PortalServer(0);
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop();
		// portal.host is a system property, so it is cleared so that no later class sees it.
		System.clearProperty("portal.host");
	}

	/** A flow for 2 yuan on a phone that has no account yet (whatever the store holds). */
	static LoginPayFlow newPlayer(int port) {
		// The flow reaches the portal through this property.
		System.setProperty("portal.host", "127.0.0.1:" + port);
		LoginPayFlow flow = new LoginPayFlow(2, 0, new GameClient(new GameMIDlet()));
		flow.loginKey = null;
		flow.userName = null;
		flow.password = null;
		return flow;
	}

	/**
	 * Runs the flow on its own thread and answers each dialog once the client shows it, as a
	 * player would: no proxy the first time and leave the next, register after a failed sign-in,
	 * leave at 充值失败, OK on a notice. Returns the steps the dialogs were shown at, then the result.
	 */
	static String play(final LoginPayFlow flow) throws Exception {
		// runFlow waits on its dialogs, so it runs on its own thread while this one answers them.
		FutureTask<Boolean> result = new FutureTask<Boolean>(() -> flow.runFlow(1));
		new Thread(result).start();
		StringBuilder seen = new StringBuilder();
		// The loop gives up after 30 s. result.get then waits 1 s more and throws if the flow has
		// still not ended.
		long end = System.currentTimeMillis() + 30000;
		while (!result.isDone() && System.currentTimeMillis() < end) {
			DialogEvent d = flow.client.currentDialog();
			if (d != null && d == flow.proxyDialog) {
				flow.proxyDialog.setSelectedIndex(seen.indexOf("proxy") < 0 ? 1 : 2);
				seen.append("proxy ");
			} else if (d != null && d == flow.loginDialog) {
				flow.loginDialog.setSelectedIndex(0);
				seen.append("login ");
			} else if (d != null && d == flow.rechargeFailDialog) {
				flow.rechargeFailDialog.setSelectedIndex(2);
				seen.append("rechargeFail ");
			} else if (d != null && d == flow.noticeDialog) {
				seen.append("notice" + flow.step + " ");
			} else {
				Thread.sleep(20);
				continue;
			}
			// Answers by calling the action handler directly, as the dialog would on fire.
			flow.onComponentAction(d);
		}
		return seen.append(result.get(1, java.util.concurrent.TimeUnit.SECONDS)).toString();
	}

	@Test
	public void unpaidIsRefusedAndACreditPaysOnce() throws Exception {
		LoginPayFlow first = newPlayer(portal.port());
		// registers, signs in, is short, the top-up is refused: 充值失败, item not granted
		String seen = play(first);
		assertTrue(seen, seen.endsWith("rechargeFail false"));
		assertFalse(seen, seen.contains("notice"));
		assertTrue(first.userName.startsWith("player"));
		assertTrue(first.lastError, first.lastError.contains("top-up is not available"));

		// the test's own credit: the same account (as the store keeps it), signed in by key, pays
		portal.credit(first.userName, 200);
		LoginPayFlow second = newPlayer(portal.port());
		second.loginKey = first.loginKey;
		second.userName = first.userName;
		second.password = first.password;
		// Proxy answers are removed from the trace because how often they come does not matter
		// here.
		assertEquals("notice100 true", play(second).replace("proxy ", ""));

		// the credit was spent: signed in by name, the next purchase is refused again
		LoginPayFlow third = newPlayer(portal.port());
		third.userName = first.userName;
		third.password = first.password;
		seen = play(third);
		assertTrue(seen, seen.endsWith("rechargeFail false"));
	}

	@Test
	public void unreachablePortalEndsInTheRegistrationFailure() throws Exception {
		int closed;
		// The socket closes when the block ends, so nothing listens on that port.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		LoginPayFlow flow = newPlayer(closed);
		String seen = play(flow);
		// registration fails: step 103's notice, then back to the proxy question, where the player leaves
		assertTrue(seen, seen.endsWith("notice103 proxy false"));
		assertTrue(flow.lastError, flow.lastError.contains("EXCEPTION"));
		// Registration never succeeded, so no user name was kept.
		assertTrue(flow.userName == null);
	}
}
