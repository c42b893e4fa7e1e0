/*
 * Runs PlayerActivity under Robolectric against ShadowMediaPlayer, covering the start position,
 * the progress display, the pause and resume button, seeking, auto-hiding controls, the end index
 * and how each failure or completion sets the result. A @Before hook fixes the duration and video
 * size for every player the shadow creates and keeps the last one in _player. The play helper
 * builds the intent and then fires the surface callbacks by hand before any test reads the player.
 * StandIn.idleFor advances time so progress ticks and timers run.
 */
package com.eldalia.android.greenmonster.activity;

import static com.eldalia.android.greenmonster.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;

import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.view.TappableSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Must equal the URL that play() sends, because aFailureWhilePreparingCancels registers its
	 * exception against exactly this data source.
	 */
	static final String URL = "http://media.example/25-large.mp4?fingerprint=x";
	/**
	 * The most recently created player, as set by the create listener; tests that open two
	 * activities read the second one's player.
	 */
	private MediaPlayer _player;

	/**
	 * The device's part: ten minutes of 640x360 video for any data source.
	 */
	@Before
	public void device() {
		// Duration 600000 ms with a preparation delay of 0, so prepare completes as soon as the
		// looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			_player = player;
			// The shadow's size fields are set through reflection so the player reports 640x360
			// without a size-change callback.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});
	}

	private PlayerActivity play(int startIndex, int endIndex) {
		// startIndex and endIndex are in seconds. An endIndex below 0 leaves the extra out, so the
		// activity plays to the end.
		Intent i = new Intent();
		i.putExtra("url", URL);
		i.putExtra("title", "Sequel Season");
		i.putExtra("startIndex", startIndex);
		if (endIndex >= 0) {
			i.putExtra("endIndex", endIndex);
		}
		PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		TappableSurfaceView surface = (TappableSurfaceView) a.findViewById(R.id.surface);
		// The fake holder never reports a surface by itself, so each registered callback is told
		// by hand that the surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return a;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The same timestamp serves as both down time and event time, and meta state is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void playsFromTheStartIndexAndShowsItsProgress() throws Exception {
		// Start index 30 s, which the player reports as position 30000 ms once prepared.
		PlayerActivity a = play(30, -1);
		assertEquals("Sequel Season", text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.state_button).getVisibility());
		// idleFor(0) runs the pending tasks, preparation among them, without advancing the clock.
		StandIn.idleFor(0);
		assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.state_button).getVisibility());
		assertTrue(_player.isPlaying());
		assertEquals(30000, _player.getCurrentPosition());
		StandIn.idleFor(2);
		// The seek bar and the text follow the position at the last tick.
		int shown = ((SeekBar) a.findViewById(R.id.seekbar)).getProgress();
		// The display trails the player: after two steps from 30000, shown might be 32000 while
		// the player is slightly past it, and the text reads "00:32/10:00".
		assertTrue(shown > 30000 && shown <= _player.getCurrentPosition());
		assertEquals(String.format("00:%02d/10:00", shown / 1000), text(a.getWindow().getDecorView(), R.id.progress));
	}

	@Test
	public void theStateButtonPausesAndResumes() throws Exception {
		PlayerActivity a = play(0, -1);
		StandIn.idleFor(0);
		View state = a.findViewById(R.id.state_button);
		state.performClick();
		assertFalse(_player.isPlaying());
		// The button's background shows the action the next tap will take: play while paused,
		// pause while playing.
		assertEquals(R.drawable.button_play, shadowOf(state.getBackground()).getCreatedFromResId());
		state.performClick();
		assertTrue(_player.isPlaying());
		assertEquals(R.drawable.button_pause, shadowOf(state.getBackground()).getCreatedFromResId());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		PlayerActivity a = play(0, -1);
		StandIn.idleFor(0);
		SeekBar seekbar = (SeekBar) a.findViewById(R.id.seekbar);
		// A tap at the bar's midpoint of a 600000 ms track lands near 300000, hence the check
		// against 200000.
		touch(seekbar, MotionEvent.ACTION_DOWN, seekbar.getWidth() / 2, seekbar.getHeight() / 2);
		touch(seekbar, MotionEvent.ACTION_UP, seekbar.getWidth() / 2, seekbar.getHeight() / 2);
		StandIn.idleFor(0);
		assertTrue(seekbar.getProgress() > 200000);
		assertEquals(seekbar.getProgress(), _player.getCurrentPosition());

		// While the thumb is held, the clock leaves it where the finger put it.
		touch(seekbar, MotionEvent.ACTION_DOWN, seekbar.getWidth() / 4, seekbar.getHeight() / 2);
		int target = seekbar.getProgress();
		StandIn.idleFor(2);
		assertEquals(target, seekbar.getProgress());
	}

	@Test
	public void idleControlsHideAndATapShowsThem() throws Exception {
		PlayerActivity a = play(0, -1);
		StandIn.idleFor(0);
		View panel = a.findViewById(R.id.bottom_panel);
		// Five idle steps with no touches hide the bottom panel.
		StandIn.idleFor(5);
		assertEquals(View.GONE, panel.getVisibility());
		View surface = a.findViewById(R.id.surface);
		touch(surface, MotionEvent.ACTION_DOWN, 10, 10);
		touch(surface, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.VISIBLE, panel.getVisibility());
		StandIn.idleFor(5);
		assertEquals(View.GONE, panel.getVisibility());
		// The surface keeps the video's shape, so the root's top edge lies outside it.
		touch(a.findViewById(R.id.root), MotionEvent.ACTION_DOWN, 10, 2);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void playbackStopsAtTheEndIndex() throws Exception {
		PlayerActivity a = play(30, 32);
		// One step after a 30 s start, the 32 s end index is not yet reached.
		StandIn.idleFor(1);
		assertFalse(a.isFinishing());
		// The once-a-second checks drift a little, so 32 s may be seen a tick late.
		StandIn.idleFor(3);
		assertTrue(a.isFinishing());
		assertFalse(_player.isPlaying());
	}

	@Test
	public void aSizeReportedAfterPreparingStartsPlayback() throws Exception {
		// This listener leaves the video size unset, so playback waits until the size-change
		// callback below reports one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _player = player);
		PlayerActivity a = play(0, -1);
		StandIn.idleFor(0);
		assertFalse(_player.isPlaying());
		a.onVideoSizeChanged(_player, 640, 360);
		assertTrue(_player.isPlaying());
	}

	@Test
	public void anUncaughtExceptionCancelsAndReachesTheHandlerBefore() throws Exception {
		// The previous global handler is saved and restored in finally, because the activity
		// installs its own handler, which still forwards to the one it replaced.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] reached = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reached[0] = ex);
		try {
			PlayerActivity a = play(0, -1);
			RuntimeException boom = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertSame(boom, reached[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void completionFinishesWithItsResult() throws Exception {
		// Starting at 598 s of 600, the track completes within three idle steps and ends with
		// RESULT_OK.
		PlayerActivity done = play(598, -1);
		StandIn.idleFor(3);
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

		PlayerActivity died = play(0, -1);
		StandIn.idleFor(0);
		// Raising a server-died error makes the activity finish with RESULT_CANCELED, and the
		// error name goes into "errorMessage".
		shadowOf(_player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertTrue(died.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(died).getResultCode());
		assertTrue(shadowOf(died).getResultIntent().getStringExtra("errorMessage").contains("MEDIA_ERROR_SERVER_DIED"));
	}

	@Test
	public void aFailureWhilePreparingCancels() throws Exception {
		// Makes setting this data source throw, so the activity cancels during setup, before any
		// idling.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("no such stream"));
		PlayerActivity a = play(0, -1);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("errorMessage").contains("no such stream"));
	}

	@Test
	public void anUnknownErrorWhilePlayingCancels() throws Exception {
		PlayerActivity a = play(0, -1);
		StandIn.idleFor(2);
		shadowOf(_player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getStringExtra("errorMessage").contains("MEDIA_ERROR_UNKNOWN"));
	}
}
