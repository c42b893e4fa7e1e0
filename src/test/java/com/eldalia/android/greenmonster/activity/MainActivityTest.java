/*
 * Runs MainActivity under Robolectric through its splash, the promo of the newest episode, the
 * episodes button, failed loads and configuration changes. A shared ActivityController lets a test
 * start the activity and later pause, resume or recreate that same instance. Tests set the server
 * behaviour with StandIn.use before start(), advance time with StandIn.idleFor to get past the
 * splash, and poll with StandIn.waitFor until views change. Two tests use a CountDownLatch with
 * StandIn.hold to keep the load pending while lifecycle steps run.
 */
package com.eldalia.android.greenmonster.activity;

import static com.eldalia.android.greenmonster.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.view.LatestEpisodePromo;
import com.eldalia.android.greenmonster.view.RemoteImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by start() and read by tests that recreate, pause or resume the activity they started.
	 */
	private ActivityController<MainActivity> _controller;

	private MainActivity start() {
		_controller = Robolectric.buildActivity(MainActivity.class).setup();
		return _controller.get();
	}

	static void finishSplash(final MainActivity a) throws Exception {
		// Six idle steps let the splash run its course. The splash is then waited on until it is
		// removed from the view tree, not merely hidden.
		StandIn.idleFor(6);
		StandIn.waitFor(() -> a.findViewById(R.id.splash) == null);
	}

	static Intent openEpisodes(MainActivity a) {
		a.findViewById(R.id.button_episodes).performClick();
		// Returns the intent that the episodes button started, or null if it started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theSplashPulsesThenThePromoShowsTheNewestEpisode() throws Exception {
		StandIn.use("");
		MainActivity a = start();
		assertNotNull(a.findViewById(R.id.splash));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.contents).getVisibility());
		// After one idle step the first dot uses the themed drawable, which shows that the splash
		// animation has begun.
		StandIn.idleFor(1);
		assertEquals(R.drawable.dot_themed, shadowOf(a.findViewById(R.id.first).getBackground()).getCreatedFromResId());
		finishSplash(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.contents).getVisibility());
		LatestEpisodePromo promo = (LatestEpisodePromo) a.findViewById(R.id.latest_episode);
		Episode newest = promo.getEpisode();
		assertEquals("25", newest.getNumber());
		assertEquals("Sequel Season", text(promo, R.id.episode_title));
		// The stats line is the short date followed by " | " and the running time, for example
		// "<date> | 22:30".
		assertEquals(Util.SHORT_DATE_ONLY.format(newest.getPublished()) + " | 22:30", text(promo, R.id.episode_stats));
		final RemoteImageView image = (RemoteImageView) promo.findViewById(R.id.image);
		assertEquals(newest.getImageUrls().get(Episode.Image.LARGE), image.getUrl());
		// Child 1 of the image switcher is shown only once the image has loaded, so the switch is
		// polled.
		StandIn.waitFor(() -> image.getDisplayedChild() == 1);

		Intent list = openEpisodes(a);
		assertEquals(ListEpisodesActivity.class.getName(), list.getComponent().getClassName());
		// Ten episodes are handed over, while the total of 25 tells the list how many exist.
		assertEquals(10, list.getParcelableArrayExtra("episodes").length);
		assertEquals(25, list.getIntExtra("total", 0));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void anExtraLargeScreenLoadsTwelveAndOpensTheGrid() throws Exception {
		StandIn.use("");
		MainActivity a = start();
		finishSplash(a);
		Intent grid = openEpisodes(a);
		assertEquals(GridEpisodesActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(12, grid.getParcelableArrayExtra("episodes").length);
	}

	@Test
	public void aFailedLoadOffersTryAgainAndQuit() throws Exception {
		StandIn.use("/down");
		MainActivity a = start();
		// The splash still runs its time even though the load fails.
		StandIn.idleFor(6);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// While the error dialog is up, the splash is still present.
		assertNotNull(a.findViewById(R.id.splash));
		StandIn.use("");
		dialog.findViewById(R.id.button_try_again).performClick();
		// Try again dismisses the dialog before the reload fills the screen.
		assertTrue(!dialog.isShowing());
		StandIn.waitFor(() -> a.findViewById(R.id.splash) == null);
		assertEquals("Sequel Season", text(a.getWindow().getDecorView(), R.id.episode_title));

		StandIn.use("/down");
		MainActivity b = start();
		StandIn.idleFor(6);
		// The identity check skips the first test part's dialog, which would otherwise already
		// satisfy the instanceof condition.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_quit).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void tappingThePromoOpensThatEpisode() throws Exception {
		StandIn.use("");
		MainActivity a = start();
		finishSplash(a);
		a.findViewById(R.id.target).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewEpisodeActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("Sequel Season", ((Episode) view.getParcelableExtra("episode")).getName());
	}

	@Test
	public void aRotationKeepsTheEpisodesAndAsksNothingMore() throws Exception {
		StandIn.use("");
		MainActivity a = start();
		finishSplash(a);
		// A reload would now fail and show the error dialog.
		StandIn.use("/down");
		// recreate() destroys the activity and builds a new one on the same controller, as a
		// rotation does.
		_controller.recreate();
		MainActivity rotated = _controller.get();
		// The real-time sleep lets any background work that the new instance started finish before
		// the looper is idled.
		Thread.sleep(300);
		StandIn.idleFor(6);
		assertNull(rotated.findViewById(R.id.splash));
		assertEquals("Sequel Season", text(rotated.getWindow().getDecorView(), R.id.episode_title));
		Intent list = openEpisodes(rotated);
		assertEquals(10, list.getParcelableArrayExtra("episodes").length);
		assertEquals(25, list.getIntExtra("total", 0));
		// No error dialog means the recreated activity never reloaded, since any reload would have
		// failed.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof ErrorDialog));
	}

	@Test
	public void leavingAndReturningDuringTheLoadLoadsOnce() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		StandIn.hold(gate);
		MainActivity a = start();
		// Pausing and resuming while the load is held must not start a second load; the count
		// checked below must still be ten.
		_controller.pause().resume();
		gate.countDown();
		finishSplash(a);
		Thread.sleep(300);
		StandIn.idleFor(1);
		assertEquals(10, openEpisodes(a).getParcelableArrayExtra("episodes").length);
	}

	@Test
	public void aRotationDuringAFailingLoadLeavesOneErrorForTheNewScreen() throws Exception {
		StandIn.use("/down");
		start();
		// Recreated while the failing load is still in flight.
		_controller.recreate();
		MainActivity rotated = _controller.get();
		StandIn.idleFor(6);
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		StandIn.idleFor(6);
		int errors = 0;
		// Counts every ErrorDialog shown during the test. Exactly one is allowed, and it must
		// belong to the recreated activity, not the destroyed one.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ErrorDialog) {
				errors++;
				assertEquals(rotated, shown.getOwnerActivity());
			}
		}
		assertEquals(1, errors);
	}
}
