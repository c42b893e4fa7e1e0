/*
 * Shows episodes in a paged grid. It starts from episodes passed in the launching intent, or from
 * those retained across a configuration change, and fetches further pages from the API as the user
 * scrolls. The grid's ThumbnailAdapter wraps an EndlessAdapter, which wraps an ArrayAdapter built
 * on the activity's _episodes list, so appending through that adapter grows the same list that
 * sets the next page offset. cacheInBackground stages fetched episodes and an error flag.
 * appendCachedData then moves them into the list and may show a network error dialog whose button
 * finishes the activity. Tapping a cell opens the episode screen and records the position so
 * onResume can scroll back to it.
 */
package com.eldalia.android.greenmonster.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.flurry.android.FlurryAgent;
import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.GridActivity;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.Util;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.util.IOperationResult;
import com.eldalia.android.greenmonster.util.IPaginatedProgressListener;
import com.eldalia.android.greenmonster.view.Heading;
import com.eldalia.android.greenmonster.view.wrappers.ThreePartCellWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid view to render episodes as parceable episodes.
 */
public class GridEpisodesActivity extends GridActivity{
    private static final String LOG_TAG = ListEpisodesActivity.class.getSimpleName();
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_EPISODES = "episodes";
    public static final String PARAM_SHOW = "show";
    public static final String PARAM_MINI_LOGO_URL = "mini_logo_url";
    public static final String PARAM_TOTAL = "total";
    /**
     * Episodes requested per fetch; each background load asks for this many, starting at the
     * current list size.
     */
    public static final int PAGE_SIZE = 12;
    static final int DIALOG_NETWORK_ERROR = 0;
    public static final float TITLE_SIZE_DIP = 17;
    public static final float SHORT_TITLE_SIZE_DIP = 15;

    /**
     * Backing list of loaded episodes. The ArrayAdapter inside EpisodesAdapter is built on this
     * instance, so it must not be replaced once the adapter exists; it is also handed to the next
     * instance by onRetainNonConfigurationInstance.
     */
    private List<Episode> _episodes = null;
    private ThumbnailAdapter _thumbnailAdapter = null;
    /**
     * Total number of episodes on the server, -1 until known. It is volatile because the progress
     * listener writes it on the background loading thread.
     */
    private volatile int _total = -1;
    private Heading _heading;

    /**
     * Guards the read of the list size made from the background thread in cacheInBackground.
     */
    private final Object _lock = new Object();

    /**
     * Grid position of the last tapped cell, -1 when none; onResume scrolls back to it.
     */
    private int _scrollIndex = -1;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.grid_episodes);
        _heading = (Heading)findViewById(R.id.heading);
        _heading.setTitle(getResources().getString(R.string.episodes).toUpperCase());
    }

    @Override protected void onStart() {
        super.onStart();

        // Start tracking session via Flurry
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));

        // Keeps the list already held when onStart runs again after onStop, otherwise takes the
        // one returned by onRetainNonConfigurationInstance before a configuration change.
        _episodes = _episodes != null ? _episodes : (List<Episode>) getLastNonConfigurationInstance();

        // try getting the episodes from the intent
        if (_episodes == null) {
            Parcelable[] episodes = getPassedInEpisodes();
            if (episodes != null && episodes.length > 0) {
                _episodes = new ArrayList<Episode>();
                for(Parcelable p : episodes) {
                    _episodes.add((Episode)p);
                }

                // The total from the intent lets cacheInBackground tell whether more pages exist
                // beyond the passed-in episodes.
                _total = getTotal();
            }
        }

        // The adapter needs a real list instance to wrap, even when no episodes are known yet; an
        // empty list already held stays, since the adapter may wrap it.
        if (_episodes == null) {
            _episodes = new ArrayList<Episode>();
        }

        // Built once per activity instance, so a restart keeps the adapter already bound to
        // _episodes.
        if (_thumbnailAdapter == null) {
            _thumbnailAdapter = new ThumbnailAdapter(
                this,
                new EpisodesAdapter(),
                ((ShowApplication) getApplication()).getCache(),
                ThreePartCellWrapper.IMAGE_IDS
            );
        }

        setGridAdapter(_thumbnailAdapter);
    }

    @Override protected void onStop() {
        super.onStop();

        // End tracking session with Flurry
        FlurryAgent.onEndSession(this);
    }

    @Override protected void onResume() {
        super.onResume();

        if (_scrollIndex >= 0)
            getGridView().setSelection(_scrollIndex);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        _thumbnailAdapter.close();
    }

    /**
     * Hands the loaded episodes to the instance created after a configuration change, so they are
     * not fetched again.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        return _episodes;
    }

    @Override protected void
    onGridItemClick(GridView gridView, View v, int position, long id) {
        super.onGridItemClick(gridView, v, position, id);
        // Remembered so onResume can return the grid to this cell once the episode screen closes.
        _scrollIndex = position;
        // Get the episode
        if (position < _episodes.size()+1) {
            // The grid has no header cell, so the grid position is used directly as the list
            // index.
            Episode selectedEpisode = _episodes.get(position);
            Intent i = new Intent();

            i.setClass(this, ViewEpisodeActivity.class);
            i.putExtra(ViewEpisodeActivity.PARAM_EPISODE, selectedEpisode);

            this.startActivity(i);
        }
        else if (position >= _episodes.size()+1) {
            Log.e(LOG_TAG, "onListItemClick() --> position="+position+" is == _episodes.size()");
        }
    }

    /**
     * Each constant is parcelled by its name and rebuilt with valueOf, so the parcelled string
     * must match a constant name exactly; any other string makes valueOf throw
     * IllegalArgumentException.
     */
    public enum Mode implements Parcelable {
        LATEST, FEATURED, BY_SHOW;

        public static final Parcelable.Creator<Mode> CREATOR
            = new Parcelable.Creator<Mode>() {

            public Mode[] newArray(int size) { return new Mode[size]; }

            public Mode createFromParcel(Parcel source) {
                String value = source.readString();
                return Mode.valueOf(value);
            }
        };

        @Override public int describeContents() { return 0; }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.toString());
        }
    }

    private final class EpisodeEntryWrapper extends ThreePartCellWrapper {
        private EpisodeEntryWrapper(View baseView) {
            super(baseView);
        }

        /**
         * Switches the cell from its loading state to its content, then sets the image URL, the
         * subtitle from the episode number and short published date, and the title from the
         * episode name.
         */
        private void populateFrom(Episode episode) {
            getLoading().setVisibility(View.GONE);
            getMain().setVisibility(View.VISIBLE);

            // Extra-large screens get the MEDIUM image and all other screen sizes the MINI one.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                getShadow().setAsyncImageUrl(episode.getImageUrls().get(Episode.Image.MEDIUM));
            } else {
                getShadow().setAsyncImageUrl(episode.getImageUrls().get(Episode.Image.MINI));
            }

            getSubtitle().setText(
                String.format(
                    getString(R.string.episodes_title_format),
                    episode.getNumber(),
                    Util.SHORT_DATE_ONLY.format(episode.getPublished())
                )
            );

            getTitle().setText(episode.getName());
        }
    }

    /**
     * While more pages remain, this endless adapter shows a pending cell after the last loaded
     * episode. It loads the next page with cacheInBackground off the UI thread and then appends it
     * with appendCachedData.
     */
    private class EpisodesAdapter extends EndlessAdapter {
        /**
         * Episodes delivered by the current fetch, held until appendCachedData moves them into the
         * list; the listener fills it on the loading thread, hence _loadingLock.
         */
        private List<Episode> _loadingEpisodes = new ArrayList<Episode>();
        private Object _loadingLock = new Object();

        /**
         * Set when a fetch fails and cleared when appendCachedData handles it, guarded by
         * _errorLock across the two threads.
         */
        private boolean _isError = false;
        private Object _errorLock = new Object();

        public EpisodesAdapter() {
            super(
                new ArrayAdapter<Episode>(
                    GridEpisodesActivity.this,
                    R.layout.cell_episode,
                    R.id.title,
                    _episodes
                )
            );
        }

        /**
         * Builds the cell shown while the next page loads, with content hidden and loading text
         * visible; the wrapper goes in the tag so rebindPendingView can find it again.
         */
        @Override protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.cell_episode, null);

            EpisodeEntryWrapper wrapper = new EpisodeEntryWrapper(row);
            row.setTag(wrapper);

            wrapper.getMain().setVisibility(View.GONE);
            wrapper.getLoading().setVisibility(View.VISIBLE);
            wrapper.getLoadingText().setText(
                String.format(getString(R.string.loading_with_params), getString(R.string.episodes))
            );

            Log.d(getClass().getSimpleName(), "getPendingView()");

            return(row);
        }

        @Override
        protected void rebindPendingView(int position, View row) {
            // A row whose tag is not an EpisodeEntryWrapper is left untouched.
            if (row == null || row.getTag() == null || !(row.getTag() instanceof EpisodeEntryWrapper)) {
                Log.e(getClass().getSimpleName(), "rebindPendingView() for "+row+" --> tag is not right");
                return;
            }

            EpisodeEntryWrapper wrapper = (EpisodeEntryWrapper)row.getTag();

            // Once the position holds a loaded episode, the pending cell is filled as a normal
            // cell and processView asks the thumbnail adapter to load its image.
            if (position < _episodes.size()) {
                Episode episode = (Episode)getItem(position);

                wrapper.populateFrom(episode);
                Log.d(getClass().getSimpleName(), "rebindPendingView --> position("+position+") < _episodes.size()("+_episodes.size()+") so processing view "+row);
                _thumbnailAdapter.processView(row);
            }
            else {
                Log.e(getClass().getSimpleName(), "rebindPendingView --> asked for episode at invalid position "+position);
                // No episode arrived for this position, so only the loading indicator is hidden.
                wrapper.getLoading().setVisibility(View.GONE);
            }
        }

        /**
         * Asks for the page that starts after the loaded items. For example, with 24 loaded it
         * requests offset 24 with a size of 12. The staged count is read after the fetch, so
         * episodes from this call are counted. With 24 loaded and a total of 30, the 6 fetched
         * make 30 and no page follows.
         */
        @Override protected boolean cacheInBackground() {
            // Fetched episodes go to the staging list rather than _episodes, which grows in
            // appendCachedData. setTotal can update _total during the fetch, before the comparison
            // at the end.
            IPaginatedProgressListener<Episode> listener = new IPaginatedProgressListener<Episode>() {
                @Override public void
                publishProgress(Episode progress) {
                    synchronized(_loadingLock) {
                        _loadingEpisodes.add(progress);
                    }
                }

                @Override public void setTotal(int total) {
                    _total = total;
                }
            };
            int episodesSize;
            synchronized (_lock) {

                episodesSize = _episodes.size();
            }

            int offset = episodesSize;
            IOperationResult result = API.get().getShowEpisodes(listener, offset, PAGE_SIZE);

            int loadingEpisodesSize;
            synchronized (_loadingLock) {
                loadingEpisodesSize = _loadingEpisodes.size();
            }

            // A null or failed result only raises the flag; the dialog is shown later from
            // appendCachedData.
            if (result == null || !result.isGood()) {
                synchronized (_errorLock) {
                    _isError = true;
                }
            }

            // While _total is still -1 or 0, the sum is never smaller, so no further page is
            // requested.
            return (episodesSize + loadingEpisodesSize < _total);
        }

        /**
         * Adds the staged episodes to the wrapped ArrayAdapter, whose backing list is _episodes,
         * so the next cacheInBackground uses the new size as its offset. Clearing the staging list
         * keeps these episodes out of the next page's count.
         */
        @Override protected void appendCachedData() {
            synchronized(_loadingLock) {
                @SuppressWarnings("unchecked")
                ArrayAdapter<Episode> episodesAdapter = (ArrayAdapter<Episode>)getWrappedAdapter();

                for (Episode episode : _loadingEpisodes) {
                    episodesAdapter.add(episode);
                }

                episodesAdapter.notifyDataSetChanged();
                _loadingEpisodes.clear();
            }

            synchronized(_errorLock) {
                if (_isError) {
                    // Cleared before showing, so one failure shows the dialog once; nothing is
                    // shown while the activity is finishing or has no window.
                    _isError = false;
                    if (!isFinishing() && getWindow() != null) {
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                }
            }
        }

        /**
         * Reuses a recycled cell and its wrapper tag when one is given, otherwise inflates a cell
         * and attaches a wrapper. A position beyond the loaded episodes is only logged and the
         * cell is returned as it was.
         */
        @Override protected View createView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (null == row) {
                row = getLayoutInflater().inflate(R.layout.cell_episode, null);
                EpisodeEntryWrapper wrapper = new EpisodeEntryWrapper(row);
                row.setTag(wrapper);
            }

            EpisodeEntryWrapper wrapper = (EpisodeEntryWrapper)row.getTag();

            if (position < _episodes.size()) {
                Episode episode = (Episode)getItem(position);
                wrapper.populateFrom(episode);
            }
            else {
                Log.e(LOG_TAG, "createView --> asked for episode at invalid position "+position);
            }

            return(row);
        }

        /**
         * Reporting that not every item is enabled makes the grid ask isEnabled for each position,
         * so the pending cell past the last loaded episode cannot be tapped.
         */
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) {
            return position < _episodes.size();
        }
    }

    /**
     * Only DIALOG_NETWORK_ERROR is built; its quit button dismisses the dialog and closes the
     * activity, and any other id yields null.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch(id) {
            case DIALOG_NETWORK_ERROR:
                View.OnClickListener quitListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissDialog(DIALOG_NETWORK_ERROR);
                        finish();
                    }
                };

                ErrorDialog ed = ErrorDialog.create(this, quitListener, null);
                ed.setQuitText(getString(R.string.get_me_out_of_here));
                result = ed;
            break;
        }

        return result;
    }

    /**
     * Returns null without an intent, otherwise the episode array stored under PARAM_EPISODES.
     */
    private Parcelable[] getPassedInEpisodes() {
        Intent i = getIntent();
        return i == null ? null : i.getExtras().getParcelableArray(PARAM_EPISODES);
    }

    /**
     * Returns -1 without an intent. A missing PARAM_TOTAL extra reads as 0 from the Bundle, which
     * stops further paging.
     */
    private int getTotal() {
        Intent i = getIntent();
        return i == null ? -1 : i.getExtras().getInt(PARAM_TOTAL);
    }
}
