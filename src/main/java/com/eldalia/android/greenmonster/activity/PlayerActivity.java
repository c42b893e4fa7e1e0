package com.eldalia.android.greenmonster.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.view.TappableSurfaceView;

/**
 * Full-screen video player. It plays PARAM_MEDIA_URL from PARAM_START_INDEX seconds, optionally
 * stops at PARAM_END_INDEX seconds, and reports errors to the caller through ERROR_MESSAGE on a
 * RESULT_CANCELED result.
 */
public class PlayerActivity extends Activity implements
		SurfaceHolder.Callback,
		TappableSurfaceView.TapListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String LOG_TAG = PlayerActivity.class.getSimpleName();

	public static final String PARAM_MEDIA_URL = "url";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_START_INDEX = "startIndex";
	public static final String PARAM_END_INDEX = "endIndex";
	public static final int END_INDEX_UNSPECIFIED = -1;

	public static final String ERROR_MESSAGE = "errorMessage";
	
	private static final int DEFAULT_START_INDEX = 0; // 0 seconds
	private static final int DEFAULT_END_INDEX = -1; // don't stop anywhere

	private FrameLayout _root;
	private View _bottomPanel;
	private SeekBar _seekbar;
	private Button _stateButton;
	private TextView _title;
	private TextView _progress;
	private ProgressBar _loading;
	private TappableSurfaceView _surface;

	private MediaPlayer _player;
	private SurfaceHolder _holder;
	private PowerManager.WakeLock _wakeLock;
	private boolean _started = false;

	private int _width = 0;
	private int _height = 0;
	private int _startIndex = 0;

	private long _lastActionTime = 0;
	private boolean _isSeeking = false;
	private boolean _isPaused = false;

	public static final int IDLE_TIME_MSEC = 3000;
	public static final int PROGRESS_INCREMENT = 5;

	public static final int SCREEN_CHECK_FREQ_MSEC = 1000;
	
	private Intent _errorIntent = null;

	private Thread.UncaughtExceptionHandler _originalUncaughtExceptionHandler = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Keeps the previous default handler so it can be put back here or in onDestroy. This
		// handler is process-wide, so it catches crashes on any thread while this activity exists.
		_originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Setup handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    @Override
			public void uncaughtException(Thread thread, Throwable ex) {
		        for (int i = 0; i < 5; i++) {
		        	Log.e(LOG_TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		        }
		        Log.e(LOG_TAG, " %%%%%% BLOOEY %%%%%%% ", ex);
		        for (int i = 0; i < 5; i++) {
		        	Log.e(LOG_TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		        }
		        // Sends the crash text back to the caller as a cancelled result before the
		        // activity finishes, then hands the crash on to the handler this one replaced.
		        _errorIntent = new Intent();
		        _errorIntent.putExtra(ERROR_MESSAGE, "uncaught exception: " + ex.toString());
		        setResult(RESULT_CANCELED, _errorIntent);
		        finish();
		        Thread.setDefaultUncaughtExceptionHandler(_originalUncaughtExceptionHandler);
		        if (_originalUncaughtExceptionHandler != null) {
		        	_originalUncaughtExceptionHandler.uncaughtException(thread, ex);
		        }
		    }
		});		
		
		setContentView(R.layout.player);

		_root = (FrameLayout) findViewById(R.id.root);
		_root.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the root layout shows the controls again. Returning false lets the
				// touch carry on to the child views.
				onTap(null);
				return false;
			}
		});

		_surface = (TappableSurfaceView) findViewById(R.id.surface);
		_surface.addTapListener(this);

		_holder = _surface.getHolder();
		_holder.addCallback(this);
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		_bottomPanel = findViewById(R.id.bottom_panel);
		_seekbar = (SeekBar) findViewById(R.id.seekbar);
		_seekbar.setKeyProgressIncrement(PROGRESS_INCREMENT);
		_seekbar.setOnSeekBarChangeListener(this);

		_stateButton = (Button) findViewById(R.id.state_button);
		_stateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onStateButtonPress();
			}
		});

		Typeface gothamBold = Typeface.createFromAsset(getAssets(), 
				getResources().getString(R.string.gotham_bold));

		_title = (TextView) findViewById(R.id.title);
		_title.setTypeface(gothamBold);

		_progress = (TextView) findViewById(R.id.progress);
		_progress.setTypeface(gothamBold);

		_loading = (ProgressBar) findViewById(R.id.loading);

		// The wake lock is taken once in onCreate and released in onDestroy, so the screen stays
		// on for the whole life of the activity.
		if (_wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, String.format(getString(R.string.player_format), getString(R.string.app_name)));
		}
		
		_wakeLock.acquire();
		
		// This is the default result. Any error path replaces it with RESULT_CANCELED and an
		// ERROR_MESSAGE extra.
		setResult(RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();

		_isPaused = false;

		Runnable runnable = new Runnable() {
			public void run() {
				onClockTick();
			}
		};

		_surface.postDelayed(runnable, SCREEN_CHECK_FREQ_MSEC);
	}

	@Override
	protected void onPause() {
		super.onPause();
		_isPaused = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start a flurry session when we start the activity.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// If we're trying to stop, make sure to kill the player
		if (_player != null) {
			Log.i(LOG_TAG, "onStop() --> so calling stop on player");
			try {
				_player.stop();
				_player.release();
				// A clock tick still queued then finds no player.
				_player = null;
				// Make sure to finish, since we're stopping 
				finish();
			} catch (Throwable t) {
				// The result is still set to cancelled, but finish() is not called from here.
				logError("error stopping player: " + t.toString(), false);
			}
		}
	}

	private void logError(String error) {
		logError(error, true);
	}
	
	/**
	 * Records the error as a cancelled result. The activity finishes only when finish is true.
	 */
	private void logError(String error, boolean finish) {
		_errorIntent = new Intent();
        _errorIntent.putExtra(ERROR_MESSAGE, error);
        setResult(RESULT_CANCELED, _errorIntent);
		if (finish) {
	        finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (_player != null) {
			_player.release();
			_player = null;
		}

		if (_wakeLock != null) {
			_wakeLock.release();
		}
		Log.i(LOG_TAG, "onDestroy");
		// Reset exception handler.
		Thread.setDefaultUncaughtExceptionHandler(_originalUncaughtExceptionHandler);
		_surface.removeTapListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// any keyDown resets the "idle" clock
		_lastActionTime = SystemClock.elapsedRealtime();

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback when the activity is launched and the surface is created.
	 * 
	 * The MediaPlayer playback won't start until the surface has been
	 * created, so we wait for that before calling prepare().
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		Log.v(LOG_TAG, "SurfaceHolder.Callback.surfaceCreated! --> width=" + _surface.getWidth() + ", height=" + _surface.getHeight());
		prepare();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		Log.v(LOG_TAG, "SurfaceHolder.Callback.surfaceChanged --> format=" + format + ", width=" + width + ", height=" + height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		Log.v(LOG_TAG, "SurfaceHolder.Callback.surfaceDestroyed");
	}

	/**
	 * Called when the user taps on the surface.
	 */
	public void onTap(MotionEvent event) {

		// un-idle
		_lastActionTime = SystemClock.elapsedRealtime();
		_bottomPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * This is the callback MediaPlayer calls after the movie has played all the
	 * way to the end.
	 */
	public void onCompletion(MediaPlayer mp) {

		Log.d(LOG_TAG, "onCompletion");
		_stateButton.setEnabled(false);
		// Send back any error info here.
		if (_errorIntent != null) {
			setResult(RESULT_CANCELED, _errorIntent);
		}
		
		finish();
	}

	public void onPrepared(MediaPlayer mp) {

		_width = _player.getVideoWidth();
		_height = _player.getVideoHeight();

		Log.d(LOG_TAG, "onPrepared --> videoWidth=" + _width + ", videoHeight=" + _height);

		sizeScreenAppropriately();

		// An audio-only stream or an unknown size reports 0x0, so playback is not started for it
		// here.
		if (_width != 0 && _height != 0) {
			doStart();
		}

		_loading.setVisibility(View.GONE);
		_stateButton.setEnabled(true);
		_stateButton.setVisibility(View.VISIBLE);
	}
	
	public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	sizeScreenAppropriately();
    }
	
	private void sizeScreenAppropriately() {
		if (_player != null) {
			try {
				// resize screen maintaining for appropriate aspect ratio
				int width = _player.getVideoWidth();
				int height = _player.getVideoHeight();
				Log.w(LOG_TAG, "attempting to size screen to: " + width + "x" + height);
				Display display = getWindowManager().getDefaultDisplay();  
				int screenWidth = display.getWidth(); 
				Log.w(LOG_TAG, "screen width is " + screenWidth);
				ViewGroup.LayoutParams lp = _surface.getLayoutParams();
				lp.width = screenWidth;
				// Scales the surface to the full screen width and keeps the video's aspect ratio,
				// e.g. 640x360 on a 480-wide screen gives 480x270. A zero video width makes the
				// float division give infinity or NaN, and the int cast of that is not a sensible
				// height.
				lp.height = (int) (((float)height / width) * screenWidth);
				_surface.setLayoutParams(lp);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "exception handled while trying to size screen appropriately");
			}
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		Log.v(LOG_TAG, "onBufferingUpdate: " + percent + "%");

		if (_player != null) {

			int duration = _player.getDuration();
			// Turns the buffered percentage into milliseconds so it matches the seekbar max set in
			// doStart(), e.g. 600000 ms at 25% gives 150000.
			int bufferingProgress = (duration) * percent / 100;
			_seekbar.setSecondaryProgress(bufferingProgress);

			// Runs the requested start seek again once some data has buffered, then clears
			// _startIndex so it only happens once. _startIndex is in seconds and seekTo takes
			// milliseconds.
			if ((percent >= 1) && (_startIndex > 0)) {
				Log.i(LOG_TAG, "calling _player.seekTo() b/c startIndex=" + _startIndex);
				_player.seekTo(_startIndex * 1000);
				_startIndex = 0;
			}
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		Log.i(LOG_TAG, "onVideoSizeChanged: width=" + width + ", height=" + height);

		// Only takes the size reported here when onPrepared saw a zero width, and never replaces a
		// size that is already known. Once prepared (the state button is enabled), such a late size
		// starts the playback that onPrepared held back.
		if ((_width != width) && (_width == 0)) {
			_width = width;
			_height = height;
			if (_stateButton.isEnabled() && !_started) {
				sizeScreenAppropriately();
				doStart();
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {

		boolean mustFinish = false;
		String whatString;

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			whatString = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			whatString = "MEDIA_ERROR_SERVER_DIED";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			whatString = "MEDIA_ERROR_UNKNOWN";
			mustFinish = true;
			break;
		default:
			whatString = "unknown what (" + what + ")";
			mustFinish = true;
		}

		String error = "received onError: " + whatString + " -- extra: " + extra;
		Log.e(LOG_TAG, " ******** " + error);
		// Recoverable errors only store the message for onCompletion to return. Returning false
		// lets MediaPlayer go on to call onCompletion, and that call finishes the activity.
		// Fatal errors are handled here: the player ends at once with the error as its result.
		if (!mustFinish) {
			_errorIntent = new Intent();
			_errorIntent.putExtra(ERROR_MESSAGE, error);
		} else {
			logError(error);
		}
		
		return mustFinish;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		String whatString;

		switch (what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			whatString = "MEDIA_INFO_BAD_INTERLEAVING";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			whatString = "MEDIA_INFO_NOT_SEEKABLE";
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			whatString = "MEDIA_INFO_UNKNOWN";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			whatString = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
			break;
		default:
			whatString = "unknown what (" + what + ")";
		}

		Log.w(LOG_TAG, " ******** onInfo: " + whatString + " -- extra:" + extra);

		// Very not sure the return value for this or to even care since
		// the docs are so lackluster
		return false;
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

		Log.d(LOG_TAG, "SeekBar::onStartTrackingTouch");

		_lastActionTime = SystemClock.elapsedRealtime();
		_isSeeking = true;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		Log.d(LOG_TAG, "SeekBar::onProgressChanged(progress=" + progress + ", fromUser=" + fromUser + ")");
	}

	public void onStopTrackingTouch(SeekBar seekBar) {

		int seekTargetMs = _seekbar.getProgress();

		_lastActionTime = SystemClock.elapsedRealtime();
		_isSeeking = false;

		Log.d(LOG_TAG, "SeekBar::onStopTrackingTouch -- seeking to " + seekTargetMs);
		try {
			// The seekbar range is in milliseconds because doStart sets its max to the duration,
			// so progress can be passed to seekTo as it is.
			_player.seekTo(seekTargetMs);
		} catch (Throwable t) {
			logError("exception while attempting to seek to " + seekTargetMs + ": " + t.toString());
		}
	}

	private void onStateButtonPress() {

		// any interaction updates the "idle" clock
		_lastActionTime = SystemClock.elapsedRealtime();

		if (_player != null) {
			if (_player.isPlaying()) {
				_stateButton.setBackgroundResource(R.drawable.button_play);
				try {
					_player.pause();
				} catch (Throwable t) {
					logError("exception while trying to pause: " + t.toString());
				}
			} else {
				_stateButton.setBackgroundResource(R.drawable.button_pause);
				try {
					_player.start();
				} catch (Throwable t) {
					logError("exception while trying to pause: " + t.toString());
				}
			}
		}
	}

	private void onClockTick() {

		// Timed hide of on-screen panels
		if ((_lastActionTime > 0) &&
				(SystemClock.elapsedRealtime() - _lastActionTime) > IDLE_TIME_MSEC &&
				_isSeeking == false) {
			clearPanels();
		}

		int curPos;
		if (_player != null) {
			curPos = _player.getCurrentPosition();
		} else {
			// A null player gives -1, which skips the seekbar and time update below.
			curPos = -1;
		}
		
		// If a valid current position, sync to the seekbar
		if (curPos >= 0) {
			// If we have a valid player instance, update the seek point based on the player, unless
			// the user is dragging it.
			if (_player != null && !_isSeeking) {
				_seekbar.setProgress(curPos);
			}
			
			int duration;
			if (_started) {
				// Stays 0 until doStart() has run, because getDuration is only called once
				// playback has started.
				duration = _player.getDuration() / 1000;
			} else {
				duration = 0;
			}

			int position = curPos / 1000;
			String timeProgress = Util.secondsToShortDurationString(position, true, false) + "/"
					+ Util.secondsToShortDurationString(duration, true, false);
			_progress.setText(timeProgress);
			// See if we need to consider the end index
	    	int endIndex = getIntent().getExtras().getInt(PARAM_END_INDEX, DEFAULT_END_INDEX);
	    	// negative values just mean don't consider end point
	    	if ((endIndex > 0) && (position >= endIndex)) {
	    		Log.w(LOG_TAG, "position (" + position + ") >= endIndex (" + endIndex + ") so calling stop on player!!!");
	    		try {
		    		_player.stop();
	    		} catch (Throwable t) {
	    			logError("encountered exception while trying to stop player at endIndex(" + endIndex + "): " + t.toString(), false);
	    		}
	    		finish();
	    	}
		}

		// Reschedules itself once a second, and the chain stops once onPause sets _isPaused.
		// onResume starts a new chain.
		if (_isPaused == false) {
			Runnable runnable = new Runnable() {
				public void run() {
					onClockTick();
				}
			};

			_surface.postDelayed(runnable, SCREEN_CHECK_FREQ_MSEC);
		}
	}

	/**
	 * Calls MediaPlayer.prepareAsync() in a try/catch.
	 */
	private void prepare() {

		try {
			_stateButton.setEnabled(false);
			_stateButton.setVisibility(View.INVISIBLE);

			// Reuses the existing player by calling stop and reset, which puts it back to idle so
			// a new data source can be set.
			if (_player == null) {
				_player = new MediaPlayer();
				_player.setScreenOnWhilePlaying(true);
			} else {
				Log.w(LOG_TAG, "player wasn't null in prepare() so calling stop() then reset()");
				_player.stop();
				_player.reset();
			}

			String videoUrl = getIntent().getExtras().getString(PARAM_MEDIA_URL);

			Log.d(LOG_TAG, "about to call prepareAsync() on player with data source: " + videoUrl);
			
			_player.setDataSource(videoUrl);
			
			_player.setDisplay(_holder);
			_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_player.setOnPreparedListener(this);
			_player.setOnBufferingUpdateListener(this);

			// Preparing will call onPrepared() if successful.
			// To avoid blocking and risking an "application not responding"
			// error notifications, use prepareAsync() to call the prepare process
			// from a separate thread.
			_player.prepareAsync();

			_player.setOnCompletionListener(this);
			_player.setOnErrorListener(this);
			_player.setOnInfoListener(this);
			_player.setOnVideoSizeChangedListener(this);

			String title = getIntent().getExtras().getString(PARAM_TITLE);
			_title.setText(title);
			
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception in media prep", t);
			// A failure while preparing cancels with a message and closes the player screen.
			_errorIntent = new Intent();
			_errorIntent.putExtra(ERROR_MESSAGE, "exception in media prep: " + t.toString());
			setResult(RESULT_CANCELED, _errorIntent);
			finish();
		}
	}

	private void doStart() {

		// Makes the surface buffer match the video's pixel size, while the layout size is set
		// separately by sizeScreenAppropriately.
		_holder.setFixedSize(_width, _height);
		_seekbar.setProgress(0);
		_started = true;
		// The max is in milliseconds, which matches the positions given by getCurrentPosition.
		_seekbar.setMax(_player.getDuration());

		//
		// Start playback, optionally seeking into the movie if so requested.
		//
		_startIndex = getIntent().getExtras().getInt(PARAM_START_INDEX, DEFAULT_START_INDEX);
		
		try {
			Log.i(LOG_TAG, "calling _player.start()! --> _player.duration = " + _player.getDuration() + ", _startIndex=" + _startIndex);
			_lastActionTime = SystemClock.elapsedRealtime();
			_player.start();
			
			// The start position is in seconds. onBufferingUpdate seeks to it again once data
			// arrives, because the seek here may come before anything has buffered.
			if (_startIndex != 0) {
				// start index is in seconds
				_player.seekTo(_startIndex * 1000);
			}
		} catch (Throwable t) {
			logError("error while trying to start player " + t.toString());
		}
	}

	/**
	 * Hide the overlay panels.
	 */
	private void clearPanels() {

		// Sets the idle clock to 0 so onClockTick stops hiding the panels until the next
		// interaction.
		_lastActionTime = 0;
		_bottomPanel.setVisibility(View.GONE);
	}
}
