/*
 * Shows episodes in a paged list under a heading row. It starts from episodes passed in the intent
 * or retained across a configuration change, and loads further pages from the API as the list
 * scrolls to its end. A ThumbnailAdapter wraps an EndlessAdapter, which wraps an ArrayAdapter
 * built on _episodes, so episodes appended after each fetch grow the list that sets the next
 * offset. Fetch results and failures are staged in the background and applied on the UI thread,
 * where a failure shows a dialog that can close the activity. A tap opens the episode screen and
 * stores the row and its pixel offset for onResume.
 */
package com.eldalia.android.greenmonster.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.flurry.android.FlurryAgent;
import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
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

public class ListEpisodesActivity extends ListActivity {
    private static final String LOG_TAG = ListEpisodesActivity.class.getSimpleName();
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_EPISODES = "episodes";
    public static final String PARAM_SHOW = "show";
    public static final String PARAM_MINI_LOGO_URL = "mini_logo_url";
    public static final String PARAM_TOTAL = "total";
    /**
     * Episodes requested per fetch, starting at the current list size.
     */
    public static final int PAGE_SIZE = 10;
    static final int DIALOG_NETWORK_ERROR = 0;
    public static final float TITLE_SIZE_DIP = 17;
    public static final float SHORT_TITLE_SIZE_DIP = 15;

    /**
     * Backing list of loaded episodes; the inner ArrayAdapter is built on this instance, so it
     * must stay the same object while that adapter lives.
     */
    private List<Episode> _episodes = null;
    private ThumbnailAdapter _thumbnailAdapter = null;
    /**
     * Server-side episode count, -1 until known; volatile since the fetch listener writes it on
     * the loading thread.
     */
    private volatile int _total = -1;

    /**
     * Guards the list size read taken on the background thread in cacheInBackground.
     */
    private final Object _lock = new Object();

    /**
     * List position of the last tapped row, heading included, or -1 when none.
     */
    private int _scrollIndex = -1;
    /**
     * Pixel offset of the tapped row from the list's top, used with _scrollIndex to put the row
     * back at the same spot.
     */
    private int _scrollTop = -1;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.list_episodes);
        ListView list = (ListView)findViewById(android.R.id.list);
        Heading view = new Heading(this);
        view.setTitle(getResources().getString(R.string.episodes).toUpperCase());
        // Added as a non-selectable header row, so click positions are one higher than episode
        // indices, while the wrapped adapter still gets positions without the heading.
        list.addHeaderView(view, null, false);
    }

    @Override protected void onStart() {
        super.onStart();

        // Start tracking session via Flurry
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));

        // A list already held survives onStop and onStart; otherwise the list passed through
        // onRetainNonConfigurationInstance is recovered.
        _episodes = _episodes != null ? _episodes : (List<Episode>) getLastNonConfigurationInstance();

        // try getting the episodes from the intent
        if (_episodes == null) {
            Parcelable[] episodes = getPassedInEpisodes();
            if (episodes != null && episodes.length > 0) {
                _episodes = new ArrayList<Episode>();
                for(Parcelable p : episodes) {
                    _episodes.add((Episode)p);
                }

                // Passing the total lets the endless adapter know whether more pages exist after
                // the passed-in episodes.
                _total = getTotal();
            }
        }

        // The adapter needs a real list instance to wrap, even when it starts empty; an empty list
        // already held stays, since the adapter may wrap it.
        if (_episodes == null) {
            _episodes = new ArrayList<Episode>();
        }

        // Created once per activity instance, so restarting keeps the adapter bound to _episodes.
        if (_thumbnailAdapter == null) {
            _thumbnailAdapter = new ThumbnailAdapter(
                this,
                new EpisodesAdapter(),
                ((ShowApplication) getApplication()).getCache(),
                ThreePartCellWrapper.IMAGE_IDS
            );
        }

        setListAdapter(_thumbnailAdapter);
    }

    @Override protected void onStop() {
        super.onStop();

        // End tracking session with Flurry
        FlurryAgent.onEndSession(this);
    }

    @Override protected void onResume() {
        super.onResume();

        if (_scrollIndex >= 0)
            getListView().setSelectionFromTop(_scrollIndex, _scrollTop);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        _thumbnailAdapter.close();
    }

    /**
     * The loaded episodes carry over to the next instance after a configuration change instead of
     * being fetched again.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        return _episodes;
    }

    @Override protected void
    onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        _scrollIndex = position;
        // The row's top is stored along with its position for setSelectionFromTop in onResume.
        _scrollTop = v.getTop();
        // Get the episode
        if (position < _episodes.size()+1) {
            // Subtracts one for the heading row: tapping the first episode gives position 1 and
            // index 0.
            Episode selectedEpisode = _episodes.get(position-1);
            Intent i = new Intent();

            i.setClass(this, ViewEpisodeActivity.class);
            i.putExtra(ViewEpisodeActivity.PARAM_EPISODE, selectedEpisode);

            this.startActivity(i);
        }
        else if (position >= _episodes.size()+1) { // offset for header
            Log.e(LOG_TAG, "onListItemClick() --> position="+position+" is == _episodes.size()");
        }
    }

    /**
     * Parcelled as the constant's name and rebuilt with valueOf; a string that names no constant
     * makes valueOf throw IllegalArgumentException.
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
         * Shows the row's content instead of its loading state, then sets the MINI image, a title
         * of episode number and short published date at TITLE_SIZE_DIP, and the episode name as
         * subtitle.
         */
        private void populateFrom(Episode episode) {
            getLoading().setVisibility(View.GONE);
            getMain().setVisibility(View.VISIBLE);

            getShadow().setAsyncImageUrl(episode.getImageUrls().get(Episode.Image.MINI));

            getTitle().setText(
                String.format(
                    getString(R.string.episodes_title_format),
                    episode.getNumber(),
                    Util.SHORT_DATE_ONLY.format(episode.getPublished())
                )
            );
            getTitle().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TITLE_SIZE_DIP);
            getSubtitle().setText(episode.getName());
        }
    }

    /**
     * The endless adapter appends a pending row while more pages remain, fetches the next page in
     * cacheInBackground off the UI thread, and adds it to the list in appendCachedData.
     */
    private class EpisodesAdapter extends EndlessAdapter {
        /**
         * Episodes the current fetch has delivered, kept until appendCachedData adds them; filled
         * on the loading thread, so guarded by _loadingLock.
         */
        private List<Episode> _loadingEpisodes = new ArrayList<Episode>();
        private Object _loadingLock = new Object();

        /**
         * Raised by a failed fetch and cleared once appendCachedData reacts to it.
         */
        private boolean _isError = false;
        private Object _errorLock = new Object();

        public EpisodesAdapter() {
            super(
                new ArrayAdapter<Episode>(
                    ListEpisodesActivity.this,
                    R.layout.row_episode,
                    R.id.title,
                    _episodes
                )
            );
        }

        /**
         * Builds the row shown while a page loads, with its content hidden and a loading message
         * shown; the wrapper is kept in the tag for rebindPendingView.
         */
        @Override protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_episode, null);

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
            // Rows without an EpisodeEntryWrapper tag are skipped.
            if (row == null || row.getTag() == null || !(row.getTag() instanceof EpisodeEntryWrapper)) {
                Log.e(getClass().getSimpleName(), "rebindPendingView() for "+row+" --> tag is not right");
                return;
            }

            EpisodeEntryWrapper wrapper = (EpisodeEntryWrapper)row.getTag();

            // When the pending row's position now holds a loaded episode, the row is filled
            // normally and processView has the thumbnail adapter load its image.
            if (position < _episodes.size()) {
                Episode episode = (Episode)getItem(position);

                wrapper.populateFrom(episode);
                Log.d(getClass().getSimpleName(), "rebindPendingView --> position("+position+") < _episodes.size()("+_episodes.size()+") so processing view "+row);
                _thumbnailAdapter.processView(row);
            }
            else {
                Log.e(getClass().getSimpleName(), "rebindPendingView --> asked for episode at invalid position "+position);
                // No episode reached this position, so only the loading indicator is hidden.
                wrapper.getLoading().setVisibility(View.GONE);
            }
        }

        /**
         * Requests PAGE_SIZE items starting after the loaded ones. For example, with 20 loaded it
         * requests offset 20 with a size of 10. With a total of 25, the 5 fetched are counted and it
         * returns false.
         */
        @Override protected boolean cacheInBackground() {
            // The listener stages episodes instead of touching _episodes, which changes in
            // appendCachedData, and updates _total mid-fetch so the final comparison sees it.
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

            // A null or failed result only sets the flag, which appendCachedData turns into a
            // dialog.
            if (result == null || !result.isGood()) {
                synchronized (_errorLock) {
                    _isError = true;
                }
            }

            // A total still at -1 or 0 can never exceed the sum, so paging stops.
            return (episodesSize + loadingEpisodesSize < _total);
        }

        /**
         * Adding through the wrapped ArrayAdapter appends to _episodes, its backing list, so the
         * next fetch starts after these episodes. Clearing the staging list stops them being
         * counted again with the next page.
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
                    // Reset first so one failure yields one dialog; the dialog is skipped if the
                    // activity is finishing or has no window.
                    _isError = false;
                    if (!isFinishing() && getWindow() != null) {
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                }
            }
        }

        /**
         * Inflates a row with a new wrapper tag only when no recycled row is passed in. A position
         * past the loaded episodes is logged and the row is returned as it was.
         */
        @Override protected View createView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (null == row) {
                row = getLayoutInflater().inflate(R.layout.row_episode, null);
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
         * Reporting that not every item is enabled makes the list ask isEnabled per position,
         * which keeps the pending row past the loaded episodes from being tapped.
         */
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) {
            return position < _episodes.size();
        }
    }

    /**
     * Builds only DIALOG_NETWORK_ERROR, whose quit button dismisses it and finishes the activity;
     * other ids return null.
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
     * Returns null when there is no intent, else the array under PARAM_EPISODES.
     */
    private Parcelable[] getPassedInEpisodes() {
        Intent i = getIntent();
        return i == null ? null : i.getExtras().getParcelableArray(PARAM_EPISODES);
    }

    /**
     * Returns -1 without an intent. If PARAM_TOTAL is absent the Bundle gives 0, and paging then
     * stops.
     */
    private int getTotal() {
        Intent i = getIntent();
        return i == null ? -1 : i.getExtras().getInt(PARAM_TOTAL);
    }
}
