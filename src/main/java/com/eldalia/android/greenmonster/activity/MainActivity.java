/*
 * Shows a splash screen with a loading pulse for a random minimum time while the first page of
 * episodes loads in the background. `checkSplash` is called both from a delayed handler post and
 * from the load task's `onPostExecute`, and it acts only once the load has finished and the time
 * has passed. At that point it either removes the splash and shows the first episode in the promo,
 * or shows a retry/quit dialog. The start time, delay, handler, total and a successfully loaded
 * list are carried across a rotation in a `ConfigurationHolder`. The see-all button passes the
 * loaded episodes and total to a grid or list activity, depending on screen size.
 */
package com.eldalia.android.greenmonster.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.util.IOperationResult;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;
import com.eldalia.android.greenmonster.view.LatestEpisodePromo;
import com.eldalia.android.greenmonster.view.LoadingPulse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {
    /**
     * Id passed to `showDialog` and matched in `onCreateDialog`.
     */
    static final int DIALOG_NETWORK_ERROR = 0;

    /**
     * Divides `System.nanoTime()` down to milliseconds.
     */
    static final int NS_PER_MS = 1000000;

    static final int SPOOF_DELAY_BASE_MS = 3500;
    /**
     * Exclusive bound passed to `nextInt`, so the extra delay is 0 to 1999 ms.
     */
    static final int SPOOF_DELAY_POTENTIAL_EXTRA_MS = 2000;

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private FrameLayout _root;
    private ViewGroup _contents;
    /**
     * Monotonic start time in milliseconds. While it is null, `spoofTimeFinished` reports false.
     */
    private Long _createTimestamp = null;
    private int _spoofTime = -1;
    /**
     * Filled one episode at a time by the load task. Its size is also the offset of the page
     * requested.
     */
    private List<Episode> _episodes = null;
    /**
     * Set by the listener on the background thread and read when the see-all button builds its
     * intent.
     */
    private int _totalEpisodes = 0;
    /**
     * True once the load has ended, good or bad.
     */
    private boolean _episodesLoadComplete = false;
    /**
     * True only after a good load. `checkSplash` needs `_episodesLoadComplete` before it reads
     * this, and only a list loaded this way is retained.
     */
    private boolean _episodesLoaded = false;
    private LoadEpisodesTask _loadTask = null;
    /**
     * Created with the activity. After a rotation it is replaced by the handler retained from the
     * previous instance.
     */
    private Handler _handler = new Handler();

    private LatestEpisodePromo _lePromo;
    private LoadingPulse _pulse;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Registers the trace library's uncaught-exception reporter before any other setup.
        ExceptionHandler.register(this, "http://crashreports.example/api/logAndroidException");

        setContentView(R.layout.main);

        // Null on a fresh launch; after a rotation it holds the previous instance's state.
        ConfigurationHolder configurationHolder = (ConfigurationHolder) getLastNonConfigurationInstance();

        if (configurationHolder == null || configurationHolder.getCreateTimestamp() == null) {
            // give 3500ms up to (not including) 5500ms for the splash screen
            _createTimestamp = System.nanoTime() / NS_PER_MS;
            // For example, `nextInt` returning 1200 gives a splash time of 4700 ms.
            _spoofTime = SPOOF_DELAY_BASE_MS + new Random().nextInt(SPOOF_DELAY_POTENTIAL_EXTRA_MS);
        } else {
            // Across a rotation, the retained start time, delay and loaded episodes are reused, so
            // the splash is not restarted and a finished load is not repeated.
            _handler = configurationHolder.getHandler();
            _createTimestamp = configurationHolder.getCreateTimestamp();
            _spoofTime = configurationHolder.getSpoofTime();
            _episodes = configurationHolder.getEpisodes();
            _totalEpisodes = configurationHolder.getTotalEpisodes();
        }

        // density stuff
        DisplayMetrics m = new DisplayMetrics();
        // The display metrics are only logged.
        getWindowManager().getDefaultDisplay().getMetrics(m);
        Log.i(LOG_TAG, "density: " + m.density + " densityDpi: " + m.densityDpi + " scaledDensity: "
                + m.scaledDensity + " widthPixels: " + m.widthPixels + " heightPixels: " + m.heightPixels
                + " xdpi: " + m.xdpi + " ydpi: " + m.ydpi);

        _root = (FrameLayout) findViewById(R.id.root);
        _contents = (ViewGroup) findViewById(R.id.contents);

        _pulse = (LoadingPulse) findViewById(R.id.loading_pulse);
        // The pulse animates for as long as the splash is on screen.
        _pulse.start();

        _lePromo = (LatestEpisodePromo) findViewById(R.id.latest_episode);
        _lePromo.getTarget().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ViewEpisodeActivity.class);
                // Opens the episode that `checkSplash` put into the promo.
                i.putExtra(ViewEpisodeActivity.PARAM_EPISODE, _lePromo.getEpisode());
                startActivity(i);
            }
        });

        Typeface gothamMedium = Typeface.createFromAsset(getAssets(), getResources().getString(
                R.string.gotham_medium));

        Button seeAllEpisodesButton = (Button) findViewById(R.id.button_episodes);
        seeAllEpisodesButton.setTypeface(gothamMedium);
        seeAllEpisodesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i;

                // Same screen-size test as in `LoadEpisodesTask`, so the page size that was loaded
                // matches the activity that receives the episodes.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    i = new Intent(MainActivity.this, GridEpisodesActivity.class);
                    i.putExtra(GridEpisodesActivity.PARAM_EPISODES, _episodes.toArray(new Episode[_episodes.size()]));
                    i.putExtra(GridEpisodesActivity.PARAM_TOTAL, _totalEpisodes);
                } else {
                    i = new Intent(MainActivity.this, ListEpisodesActivity.class);
                    i.putExtra(ListEpisodesActivity.PARAM_EPISODES, _episodes.toArray(new Episode[_episodes.size()]));
                    i.putExtra(ListEpisodesActivity.PARAM_TOTAL, _totalEpisodes);
                }

                MainActivity.this.startActivity(i);
            }
        });

        Log.d(LOG_TAG, "onCreate: getLastNonConfigurationInstance = " + configurationHolder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * For example, created at 10000 ms with a spoof time of 4700, the result is false at 14699 ms
     * and true from 14700 ms on.
     */
    private boolean spoofTimeFinished() {
        long milliTime = System.nanoTime() / NS_PER_MS;
        boolean rVal;
        if (_createTimestamp == null) {
            Log.v(LOG_TAG, "spoofTimeFinished ? _createTimestamp == null so FALSE");
            rVal = false;
        } else {
            long diff = milliTime - _createTimestamp;
            rVal = diff >= _spoofTime;
            Log.v(LOG_TAG, "spoofTimeFinished ? (" + milliTime + " - " + _createTimestamp + " = " + diff
                    + ") >= " + _spoofTime + " so " + rVal);
        }

        return rVal;
    }

    private void checkSplash() {
        // Whichever of the load end and the delayed post comes first does nothing; the later one
        // acts.
        if (_episodesLoadComplete && spoofTimeFinished()) {
            if (_episodesLoaded) {
                View splash = _root.findViewById(R.id.splash);
                // The splash is removed only once. A later call finds no splash and only resets
                // the promo episode.
                if (splash != null) {
                    _root.removeView(splash);
                    _contents.setVisibility(View.VISIBLE);
                }

                _lePromo.setEpisode(_episodes.get(0));
            } else {
                // pop up an error dialog, they'll be directed to quit or retry
                if (!isFinishing() && getWindow() != null) {
                    showDialog(DIALOG_NETWORK_ERROR);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read once here and used to decide whether a delayed check must be posted below.
        boolean spoofTimeFinished = spoofTimeFinished();
        Log.i(LOG_TAG, "spoofTimeFinished: " + spoofTimeFinished);

        // A load still running finishes the splash itself. Otherwise an empty list is reloaded.
        // Because the load starts at offset _episodes.size(), which is 0 here, it fetches the first
        // page.
        if (_loadTask != null && _loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(LOG_TAG, "episode load still running");
        } else if (_episodes == null || _episodes.size() == 0) {
            _episodes = new ArrayList<Episode>();
            Log.w(LOG_TAG, " >> calling execute on LoadEpisodesTask " + System.currentTimeMillis());
            _loadTask = new LoadEpisodesTask();
            _loadTask.execute();
        } else {
            // Episodes retained from the previous instance count as a finished good load, so the
            // splash can be checked right away.
            _episodesLoadComplete = true;
            _episodesLoaded = true;
            checkSplash();
        }

        if (!spoofTimeFinished) {
            Log.w(LOG_TAG, "posting delay to handler " + System.currentTimeMillis() + "       _spoofTime="
                    + _spoofTime);
            // Posts the whole `_spoofTime`, not what remains of it. After a rotation this fires
            // later than the splash deadline, but by then the branch above or the task may already
            // have called `checkSplash`.
            _handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d(LOG_TAG, "finished spoof time  " + System.currentTimeMillis());
                    checkSplash();
                }
            }, _spoofTime);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.d(LOG_TAG, "retaining non configuration instance: " + _episodes);
        // Only a finished good load is handed on; the next instance loads again otherwise.
        return new ConfigurationHolder(_handler, _episodesLoaded ? _episodes : null, _createTimestamp, _spoofTime, _totalEpisodes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending splash check and the running load belong to this instance; a rotated one
        // posts and starts its own in onResume.
        _handler.removeCallbacksAndMessages(null);
        if (_loadTask != null) {
            _loadTask.cancel(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
        case DIALOG_NETWORK_ERROR:
            android.view.View.OnClickListener tryAgainListener = new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_NETWORK_ERROR);
                    // Reruns `onResume`, which starts a new load if the list is empty and posts a
                    // new check only if the splash time has not yet passed.
                    onResume();
                }
            };

            android.view.View.OnClickListener quitListener = new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_NETWORK_ERROR);
                    finish();
                }
            };

            result = ErrorDialog.create(this, quitListener, tryAgainListener);
            break;
        }

        return result;
    }

    /**
     * Fetches one page of the show's episodes in the background. Each episode is sent to
     * `onProgressUpdate` on the UI thread, and the total is recorded as it is reported.
     */
    private final class LoadEpisodesTask extends AsyncTaskEx<Void, Episode, IOperationResult> {

        @Override
        protected IOperationResult doInBackground(Void... whatevs) {

            IPaginatedProgressListener<Episode> listener = new IPaginatedProgressListener<Episode>() {

                @Override
                public void publishProgress(Episode progress) {
                    LoadEpisodesTask.this.publishProgress(progress);
                }

                @Override
                public void setTotal(int total) {
                    // Runs on the background thread; the button's click handler reads the value
                    // later.
                    _totalEpisodes = total;
                }
            };
            
            // xlarge screens load a grid-sized page and others a list-sized page, matching the
            // activity the button opens.
            int pageSize = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    ? GridEpisodesActivity.PAGE_SIZE
                    : ListEpisodesActivity.PAGE_SIZE;

            // Starting at `_episodes.size()` continues from the episodes already held; on a fresh
            // load that is 0.
            return API.get().getShowEpisodes(listener, _episodes.size(), pageSize);
        }

        @Override
        protected void onProgressUpdate(Episode... values) {
            // Don't refresh the UI, so long as the splash screen will
            // be displayed.
            _episodes.add(values[0]);
        }

        @Override
        protected void onPostExecute(IOperationResult result) {
            // Set for both outcomes so `checkSplash` can go on to show either the contents or the
            // error dialog.
            _episodesLoadComplete = true;

            if (result.isGood()) {
                _episodesLoaded = true;
            } else {
                // TODO: Show the error dialog now (if the splash screen isn't
                // active?)
                Log.e(LOG_TAG, "episode load resulted badly");
            }

            Log.d(LOG_TAG, "finished episode load " + System.currentTimeMillis());
            checkSplash();
        }
    }

    /**
     * This holds state passed across a configuration change, including the Handler, which the new
     * instance posts its own delayed checks to.
     */
    private class ConfigurationHolder {

        private Handler _handler;
        private List<Episode> _episodes;
        private Long _createTimestamp;
        private int _spoofTime;
        private int _totalEpisodes;

        public Handler getHandler() {
            return _handler;
        }

        public List<Episode> getEpisodes() {
            return _episodes;
        }

        public Long getCreateTimestamp() {
            return _createTimestamp;
        }

        public int getSpoofTime() {
            return _spoofTime;
        }

        public int getTotalEpisodes() {
            return _totalEpisodes;
        }

        /**
         * `episodes` is null unless the load finished well, so a new instance with a null list
         * starts its own load in `onResume`.
         */
        public ConfigurationHolder(Handler handler, List<Episode> episodes, Long createTimestamp, int spoofTime, int totalEpisodes) {
            _handler = handler;
            _episodes = episodes;
            _createTimestamp = createTimestamp;
            _spoofTime = spoofTime;
            _totalEpisodes = totalEpisodes;
        }
    }
}
