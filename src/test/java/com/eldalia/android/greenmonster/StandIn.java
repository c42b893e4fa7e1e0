package com.eldalia.android.greenmonster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldalia.android.standin.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one stand-in API server per test sandbox, and waiting on the main looper for work
 * that other threads post to it.
 */
public final class StandIn {
	/**
	 * These are static, so one server serves every test that runs under the same class loader.
	 */
	private static StandInServer _server;
	private static HttpServer _held;
	private static volatile CountDownLatch _gate;

	/**
	 * Starts the stand-in server if needed and points api.url at it (or at a path under it).
	 */
	public static String use(String path) throws Exception {
		if (_server == null) {
			// Port 0 takes a free port.
			_server = StandInServer.start(0, new File("stubs/catalog.json"));
		}
		// The path goes between the base and each API path, so "/missing" or "/down" makes every
		// request miss.
		System.setProperty(API.PROPERTY_URL, _server.getUrl() + path);
		return _server.getUrl();
	}

	/**
	 * Points api.url at a server that answers as the stand-in does, but only once the gate is open,
	 * and gives its URL.
	 */
	public static String hold(CountDownLatch gate) throws Exception {
		// This starts the StandIn server if needed and gives the URL that held requests are
		// forwarded to.
		final String standIn = use("");
		// The handler reads _gate for each request, so a server created by an earlier call waits
		// on the newest gate.
		_gate = gate;
		if (_held == null) {
			_held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			_held.createContext("/", exchange -> {
				try {
					_gate.await();
					// The path and query are forwarded unchanged, so a held request gets the same
					// answer a direct one would.
					HttpURLConnection answer = (HttpURLConnection) new URL(standIn + exchange.getRequestURI()).openConnection();
					int status = answer.getResponseCode();
					byte[] body = status == 200 ? answer.getInputStream().readAllBytes() : new byte[0];
					// For HttpServer, -1 means no body, so a non-200 status is passed on with
					// none.
					exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
					exchange.getResponseBody().write(body);
				} catch (InterruptedException e) {
					// An interrupted wait answers 500 with no body.
					exchange.sendResponseHeaders(500, -1);
				}
				exchange.close();
			});
			_held.start();
		}
		String url = "http://127.0.0.1:" + _held.getAddress().getPort();
		System.setProperty(API.PROPERTY_URL, url);
		return url;
	}

	public static void idleFor(int seconds) {
		// This advances the main looper's clock and runs the tasks that come due, so 0 runs only
		// those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Robolectric's clock stands still here, so the wait is counted in sleeps: about 10 s.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			// A frame's time, so that layout passes run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		}
	}

	/**
	 * The text of the TextView with that id under root.
	 */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
