package com.eldalia.android.greenmonster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldalia.android.standin.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one stand-in API server per test sandbox, and waiting on the main looper for work
 * that other threads post to it.
 */
public final class StandIn {
	private static StandInServer _server;

	/**
	 * Starts the stand-in server if needed and points api.url at it (or at a path under it).
	 */
	public static String use(String path) throws Exception {
		if (_server == null) {
			_server = StandInServer.start(0, new File("stubs/catalog.json"));
		}
		System.setProperty(API.PROPERTY_URL, _server.getUrl() + path);
		return _server.getUrl();
	}

	public static void idleFor(int seconds) {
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
