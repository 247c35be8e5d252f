package com.dalbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import standin.OutsideHosts;
import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, users, login and waiting for background work. */
public final class TestSupport {
	public static final String PASSWORD = "secret";
	private static StandInServer server;
	private static OutsideHosts outsideHosts;
	private static HttpServer blank;
	/**
	 * The server's handler thread writes this list while a test reads it, hence the copy-on-write
	 * list.
	 */
	private static final List<String> blankTypes = new CopyOnWriteArrayList<String>();
	private static final AtomicInteger users = new AtomicInteger();

	private TestSupport() {
	}

	/** Starts the stand-in server once and points the app's server setting at it. */
	public static String serverUrl() throws Exception {
		// Only the start is guarded, so two threads cannot start two servers; port 0 lets the
		// system pick a free port.
		synchronized (TestSupport.class) {
			if (server == null) {
				server = StandInServer.start(0);
			}
		}
		String url = "http://localhost:" + server.getPort() + "/ws";
		// commit() stores the setting before it returns, so a screen built right after reads the
		// new address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString(GlobalData.KEY_PREF_SERVER_URL, url).commit();
		GlobalData.SERVER_URL = url;
		return url;
	}

	/** Points the app at a server that answers every call 200 with an empty body; returns the requests' Content-Types. */
	public static synchronized List<String> blankServer() throws Exception {
		if (blank == null) {
			blank = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			blank.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					blankTypes.add(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
					ex.sendResponseHeaders(200, -1);
					ex.close();
				}
			});
			blank.start();
		}
		// The same list is returned each time, so clearing it also empties the lists handed out by
		// earlier calls.
		blankTypes.clear();
		GlobalData.SERVER_URL = "http://localhost:" + blank.getAddress().getPort() + "/ws";
		return blankTypes;
	}

	/** Starts the outside hosts' stand-in once, on port 80 (src/test/hosts maps their names here). */
	public static synchronized void outsideHosts() throws Exception {
		if (outsideHosts == null) {
			// Port 80, not 0: a hosts file maps names only to addresses, so HTTP calls to those
			// names arrive on the default port.
			outsideHosts = OutsideHosts.start(80);
		}
	}

	/** Signs a new user up straight on the server; returns the login name. */
	public static String newUser(String prefix) throws Exception {
		// For prefix "ann", counter 3 and a nanoTime ending in 04217, the name is "ann34217". The
		// counter keeps names apart within one run, and the time part guards against users that
		// other runs left on the server.
		String name = prefix + users.incrementAndGet() + System.nanoTime() % 100000;
		// The name goes into the JSON unescaped, so the prefix must hold no quote or backslash.
		String reply = http("POST", "/UserResources/signup", null, "{\"username\":\"" + name
				+ "\",\"name\":\"" + name + "\",\"email\":\"" + name + "@example.com\",\"password\":\""
				+ PASSWORD + "\",\"gender\":\"Female\",\"birthday\":\"1990-05-01T10:00:00.000+0000\"}");
		assertTrue(reply, !reply.contains("EntityExists"));
		return name;
	}

	/** Logs in through the login screen, as a user does; returns the screen it leads to. */
	public static Intent login(String name) throws Exception {
		return login(name, PASSWORD);
	}

	/** Logs in with the given password through the login screen. */
	public static Intent login(String name, String password) throws Exception {
		serverUrl();
		ActivityController<LogonActivity> controller = Robolectric.buildActivity(LogonActivity.class).setup();
		final LogonActivity logon = controller.get();
		((EditText) logon.findViewById(R.id.UserName)).setText(name);
		((EditText) logon.findViewById(R.id.Password)).setText(password);
		((Button) logon.findViewById(R.id.LoginBtn)).performClick();
		// A login that never finishes the screen fails the test inside waitFor after 20 seconds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logon.isFinishing();
			}
		});
		return shadowOf(logon).getNextStartedActivity();
	}

	/** Logs out through the home screen's menu, as a user does. */
	public static void logOff() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(R.id.logoutmenuitem));
		assertEquals(LogonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle() runs what background threads posted to the main thread, so the condition sees
			// their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so one that turns true in the last
			// round still passes.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the activity has started another screen, and returns its intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity() takes the intent off the queue, so a later call will
				// not return it again.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Logs the user in straight on the server, as another client would; returns its session cookie. */
	public static String session(String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/UserResources/login").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=" + PASSWORD).getBytes("UTF-8"));
		String cookie = c.getHeaderField("Set-Cookie");
		c.getInputStream().close();
		// Keeps the name=value part before the first ';'; for example "JSESSIONID=abc; Path=/ws"
		// gives "JSESSIONID=abc". The header must therefore carry at least one attribute.
		return cookie.substring(0, cookie.indexOf(';'));
	}

	/** The user's id, as a search finds it. */
	public static String idOf(String name) throws Exception {
		String found = http("GET", "/UserResources/search?prefix=" + name, session(name), null);
		// (?s) lets .* cross newlines, and the greedy leading .* makes the last guid win:
		// [{"guid":12},{"guid":15}] gives "15". A reply with no guid comes back whole.
		return found.replaceAll("(?s).*\"guid\":(\\d+).*", "$1");
	}

	/** Runs the main looper until a toast with the text shows. */
	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A plain HTTP call to the stand-in server, as another client would make it. */
	public static String http(String method, String path, String cookie, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		// Error replies are read from the error stream instead of making getInputStream() throw; a
		// null stream gives an empty string.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
