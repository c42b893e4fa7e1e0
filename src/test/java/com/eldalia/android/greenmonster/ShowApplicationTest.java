/*
 * Checks ShowApplication and image loading under Robolectric. The default uncaught-exception
 * handler logs the throwable, shows an alert and still passes the exception to the handler it
 * replaced. Fonts are cached per string resource, and the fingerprint is the package and the
 * version. The image tests show ImageFetcher taking an image from memory, then from a cache-dir
 * file named by the hex of the URL's hash, then from the network, and answering every listener
 * waiting on one URL. RemoteImageView shows child 0 while loading, 1 once the image is in, and 2
 * after a failure or a null URL.
 */
package com.eldalia.android.greenmonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.eldalia.android.greenmonster.view.RemoteImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ShowApplicationTest {
	@Test
	public void anUncaughtExceptionIsLoggedAndShown() {
		RuntimeException boom = new RuntimeException("boom");
		// Calls the default handler directly instead of letting a thread die, so the test can
		// check the log and the dialog right afterwards.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ShowApplication").get(0);
		assertEquals(Log.ERROR, logged.type);
		assertSame(boom, logged.throwable);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Something went wrong", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
		// The message is the throwable's toString: the class name, a colon and the message.
		assertEquals("java.lang.RuntimeException: boom", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString());
	}

	@Test
	public void theHandlerItReplacedStillEndsTheProcess() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] ended = new Throwable[1];
		// A recording handler is installed before the application is constructed, so it is the
		// handler the new application chains to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ended[0] = ex);
		new ShowApplication();
		RuntimeException boom = new RuntimeException("boom");
		try {
			// This application was never attached, so, as on a device, its dialog can't be shown.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		} catch (RuntimeException noWindow) {
		} finally {
			// Restored even if the call throws, so later tests see the usual default handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertSame(boom, ended[0]);
	}

	@Test
	public void fontsAreKeptPerStringAndTheFingerprintNamesTheVersion() {
		ShowApplication app = ShowApplication.getInstance();
		// The same resource gives the very same font object each time, and a different resource
		// gives a different one.
		assertSame(app.getFont(R.string.gotham_medium), app.getFont(R.string.gotham_medium));
		assertNotSame(app.getFont(R.string.gotham_medium), app.getFont(R.string.gotham_bold));
		assertEquals("com.eldalia.android.show.filmstate/1.0", app.getFingerprint());
	}

	static class Listener implements ImageFetcher.ImageLoadedListener {
		BitmapDrawable loaded;
		boolean failed;
		public void imageLoaded(BitmapDrawable image) { loaded = image; }
		public void imageFailed() { failed = true; }
	}

	@Test
	public void imagesComeFromMemoryThenTheirFileThenTheNetwork() throws Exception {
		final String standIn = StandIn.use("");
		File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
		final Listener network = new Listener();
		String url = standIn + "/images/medium.png";
		// Nothing is in memory yet, so the call returns null and the image arrives later through
		// the listener.
		assertEquals(null, ImageFetcher.getInstance().loadImage(url, network));
		StandIn.waitFor(() -> network.loaded != null);
		assertEquals(192, network.loaded.getIntrinsicWidth());
		// The fetched bytes were written to a cache file named by the hex of the URL's hashCode.
		assertTrue(new File(cacheDir, Integer.toHexString(new URL(url).hashCode())).length() > 0);
		// The second request is answered synchronously with the drawable already in memory.
		assertSame(network.loaded, ImageFetcher.getInstance().loadImage(url, new Listener()));

		// A file in the cache folder is used though the server has no such image.
		String cached = standIn + "/images/only-in-the-cache.png";
		// Same naming rule as above, so the fetcher finds this 48-pixel avatar under the cached
		// URL.
		File file = new File(cacheDir, Integer.toHexString(new URL(cached).hashCode()));
		FileOutputStream out = new FileOutputStream(file);
		out.write(java.nio.file.Files.readAllBytes(new File("stubs/images/avatar.png").toPath()));
		out.close();
		final Listener fromFile = new Listener();
		ImageFetcher.getInstance().loadImage(cached, fromFile);
		StandIn.waitFor(() -> fromFile.loaded != null);
		assertEquals(48, fromFile.loaded.getIntrinsicWidth());
	}

	@Test
	public void aQueuedImageAnswersEveryListenerThatAskedForIt() throws Exception {
		String standIn = StandIn.use("");
		// The worker is held on the first image until both listeners have asked for the second.
		CountDownLatch gate = new CountDownLatch(1);
		// This request goes through the held server, so the worker can't finish it until the gate
		// opens.
		ImageFetcher.getInstance().loadImage(StandIn.hold(gate) + "/images/mini.png?held", new Listener());
		final Listener second = new Listener();
		final Listener third = new Listener();
		ImageFetcher.getInstance().loadImage(standIn + "/images/logo.png?queued", second);
		ImageFetcher.getInstance().loadImage(standIn + "/images/logo.png?queued", third);
		gate.countDown();
		// Both listeners that queued for the same URL must receive the image.
		StandIn.waitFor(() -> second.loaded != null && third.loaded != null);
	}

	@Test
	public void aFailedOrClearedImageShowsTheErrorChild() throws Exception {
		String standIn = StandIn.use("");
		final RemoteImageView view = new RemoteImageView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		view.setUrl(standIn + "/images/missing.png");
		// Child 0 shows right after setUrl, before the fetch has finished.
		assertEquals(0, view.getDisplayedChild());
		StandIn.waitFor(() -> view.getDisplayedChild() == 2);

		// A recycled view cleared with null shows its old image again when that URL comes back.
		view.setUrl(standIn + "/images/small.png");
		StandIn.waitFor(() -> view.getDisplayedChild() == 1);
		view.setUrl(null);
		// A null URL switches to the error child at once, without waiting on any thread.
		assertEquals(2, view.getDisplayedChild());
		view.setUrl(standIn + "/images/small.png");
		// The old URL comes back from memory, so the image child shows without waiting.
		assertEquals(1, view.getDisplayedChild());
	}
}
