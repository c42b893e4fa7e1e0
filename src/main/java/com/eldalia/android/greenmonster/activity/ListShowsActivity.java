/*
 * Shows a list of either current or archived shows, chosen by the mode extra in the launching
 * intent. The list data comes from the first of these that has shows: this instance's `_shows`,
 * the list retained across a configuration change, or the Show array passed in the intent. If none
 * has shows, `LoadShowsTask` fetches them in the background and appends each one to `_shows` as it
 * arrives. `ShowsAdapter` reads `_shows` directly and adds a trailing loading row while
 * `_showLoadingCell` is set, and it is wrapped in a `ThumbnailAdapter` that uses the application's
 * cache. A tap on a row's main view is forwarded through the `ListView` to `onListItemClick`,
 * which records the scroll position and opens that show's episodes.
 */
package com.eldalia.android.greenmonster.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.flurry.android.FlurryAgent;
import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.ErrorDialog;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.model.Show;
import com.eldalia.android.greenmonster.util.IOperationResult;
import com.eldalia.android.greenmonster.util.IProgressListener;
import com.eldalia.android.greenmonster.view.Heading;
import com.eldalia.android.greenmonster.view.wrappers.LoadingCellWrapper;
import com.eldalia.android.greenmonster.view.wrappers.ThreePartCellWrapper;

import java.util.ArrayList;
import java.util.List;

public class ListShowsActivity extends ListActivity {
    private static final String LOG_TAG = ListShowsActivity.class.getSimpleName();
    
    /**
     * Intent extra key whose value is a parcelled `Mode`; `getMode` reads it back.
     */
    public static final String PARAM_MODE = "mode";
    /**
     * Intent extra key whose value is a `Parcelable` array in which every element is cast to
     * `Show` in `onStart`.
     */
    public static final String PARAM_SHOWS = "shows";

    /**
     * Parcels as its constant name, and `CREATOR` turns that back into a constant with `valueOf`,
     * so a name that matches no constant makes unparcelling throw `IllegalArgumentException`.
     */
    public static enum Mode implements Parcelable {
        CURRENT,
        ARCHIVED;

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.toString());
        }
        
        public static final Parcelable.Creator<Mode> CREATOR = new Parcelable.Creator<Mode>() {
            public Mode[] newArray(int size) {
                return new Mode[size];
            }

            public Mode createFromParcel(Parcel in) {
                String value = in.readString();
                return Mode.valueOf(value);
            }
        };
    }
    
    
    /**
     * Id passed to `showDialog` and matched in `onCreateDialog`.
     */
    static final int DIALOG_NETWORK_ERROR = 0;
    
    /**
     * `ShowsAdapter` is built over this very list and reads its size on every call, so once the
     * adapter exists the list is only appended to, never replaced.
     */
    private List<Show> _shows = null;
    private ThumbnailAdapter _thumbnailAdapter = null;
    /**
     * While true, the adapter reports one extra row at position `_shows.size()` for the loading
     * cell.
     */
    private boolean _showLoadingCell = true;
    /**
     * Set by a row click, and -1 until then; `onResume` restores the scroll only when this is 0 or
     * more.
     */
    private int _scrollIndex = -1;
    private int _scrollTop = -1;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.list_shows);
        ListView list = (ListView) findViewById(android.R.id.list);
        // Lets the focusable main view inside each row take focus, which the click forwarding in
        // `ShowEntryWrapper` relies on.
        list.setItemsCanFocus(true);

        Heading title = new Heading(this);
        int id = getMode() == Mode.CURRENT ? R.string.shows : R.string.archived_shows;
        title.setTitle(getResources().getString(id).toUpperCase());
        // The heading is passed as not selectable. It shifts every list position by one relative
        // to the adapter, which `onResume` corrects with `getHeaderViewsCount`.
        list.addHeaderView(title, null, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session, which `onStop` ends.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
        
        // Reuse the shows retained across a configuration change
        _shows = _shows != null ? _shows : (List<Show>) getLastNonConfigurationInstance();
        
        // Nothing was retained, so fall back to the shows passed in with the intent.
        if (_shows == null) {
            Parcelable[] p = getPassedInShows();
            // An empty array counts as no shows, so the load below still runs.
            if (p != null &&  p.length > 0) {
                _shows = new ArrayList<Show>();
                for (Parcelable pp : p) {
                    _shows.add((Show) pp);
                }
            }
        }

        if (_shows == null || _shows.size() == 0) {
            // A retry keeps the empty list, which the adapter already wraps.
            _shows = _shows != null ? _shows : new ArrayList<Show>();
            
            _showLoadingCell = true;
            Log.d(LOG_TAG, " >> calling execute on LoadShowsTask " + System.currentTimeMillis());
            // The empty `Mode` array is never read; `doInBackground` takes the mode from the
            // intent through `getMode`.
            new LoadShowsTask().execute(new Mode[0]);
        } else {
            _showLoadingCell = false;
        }

        // `onStart` runs again after every `onStop` and on each retry from the error dialog, so
        // the adapter is built only once per instance.
        if (_thumbnailAdapter == null) {
            _thumbnailAdapter = new ThumbnailAdapter(this,
                    new ShowsAdapter(),
                    ((ShowApplication) getApplication()).getCache(), ThreePartCellWrapper.IMAGE_IDS);
        }
        
        setListAdapter(_thumbnailAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A row click records its adapter position and top offset, so returning from the episode
        // list restores the scroll where the user left it; the list's positions count the heading.
        if (_scrollIndex >= 0) {
            // For example, a click at adapter position 4 with one heading selects list position 5,
            // placed at the recorded top offset.
            getListView().setSelectionFromTop(_scrollIndex + getListView().getHeaderViewsCount(), _scrollTop);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _thumbnailAdapter.close();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.w(LOG_TAG, "onRetainNonConfigurationInstance() --> returning _shows=" + _shows);
        return _shows;
    }

    /**
     * Dropping the loading cell shrinks the count by one, and `refreshData` makes the list redraw
     * without it.
     */
    private void showsLoaded() {
        _showLoadingCell = false;
        refreshData();
    }
    
    private void showsFailed() {
        // Keeps the dialog from being shown for an activity that is finishing or has no window.
        if (!isFinishing() && getWindow() != null) {
            showDialog(DIALOG_NETWORK_ERROR);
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
                        // Reruns the whole `onStart` path. Because the list is still empty,
                        // another `LoadShowsTask` starts and the existing adapter is kept.
                        onStart();
                    }
                };
                
                android.view.View.OnClickListener quitListener = new android.view.View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dismissDialog(DIALOG_NETWORK_ERROR);
                        finish();
                    }
                };
                
                ErrorDialog ed = ErrorDialog.create(this, quitListener, tryAgainListener);
                ed.setQuitText(this.getString(R.string.nevermind));
                result = ed;
                break;
        }
        
        return result;
    }
    
    /**
     * Goes through `getListAdapter`, so it notifies the `ThumbnailAdapter` that `onStart` set on
     * the list.
     */
    private void refreshData() {
        ((ThumbnailAdapter) getListAdapter()).notifyDataSetChanged();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        _scrollIndex = position;
        _scrollTop = v.getTop();
        
        // A position equal to `_shows.size()` is the loading row; it is logged and not opened.
        if (position < _shows.size()) {
            Object o = _shows.get(position);
            if (o instanceof Show) {
                ShowApplication.getInstance().openListEpisodesForShow(this, (Show) o);
            }
        } else {
            Log.e(LOG_TAG, "got listItemClick event for unknown row!" 
                    + " position=" + position + ", _shows.size()=" + _shows.size() 
                    + ", _showLoadingCell=" + _showLoadingCell);
        }
    }
    
    private Mode getMode() {
        Intent i = getIntent();
        // With no intent the mode defaults to `CURRENT`.
        return i == null ? Mode.CURRENT : (Mode) i.getExtras().getParcelable(PARAM_MODE);
    }

    private Parcelable[] getPassedInShows() {
        Intent i = getIntent();
        return i == null ? null : i.getExtras().getParcelableArray(PARAM_SHOWS);
    }
    
    /**
     * Runs the API call off the UI thread. Its listener forwards each `Show` to the task's
     * `publishProgress`, so every show reaches `onProgressUpdate` on the UI thread. The call's
     * result then picks `showsLoaded` or `showsFailed`.
     */
    private final class LoadShowsTask extends AsyncTaskEx<Mode, Show, IOperationResult> {
        @Override
        protected IOperationResult doInBackground(Mode... mode) {
            IProgressListener<Show> listener = new IProgressListener<Show>() {

                @Override
                public void publishProgress(Show progress) {
                    LoadShowsTask.this.publishProgress(progress);
                }
            };
            
            // The mode read from the intent decides which API list is fetched.
            return (getMode() == Mode.ARCHIVED)
                ? API.get().getArchivedShows(listener)
                : API.get().getCurrentShows(listener);
        }

        protected void onProgressUpdate(Show... values) {
            // This runs on the UI thread, so appending to the adapter's backing list is serialized
            // with drawing, and the list hears of each show as it arrives.
            _shows.add(values[0]);
            refreshData();
        }
        
        @Override
        protected void onPostExecute(IOperationResult result) {
            // On failure the loading cell stays in place and the error dialog offers a retry or
            // quit.
            if (result.isGood()) {
                showsLoaded();
            } else {
                showsFailed();
            }
        }
    }

    /**
     * Uses resource id 0 with the superclass because `getView` inflates its own layouts for both
     * show rows and the loading row.
     */
    private final class ShowsAdapter extends ArrayAdapter<Show> {

        public ShowsAdapter() {
            super(ListShowsActivity.this, 0, _shows);
        }

        @Override
        public int getCount() {
            // If we're showing the "loading" cell, then we need to add one
            // to the normal show count.
            int c = _shows.size();
            if (_showLoadingCell) {
                c += 1;
            }
            return c;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are not all enabled, so `isEnabled` is asked about each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is enabled until at least one show has arrived. After that, positions from 0
            // through `_shows.size()` report as enabled.
            return _shows.size() > 0
                    && position <= _shows.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity a = (Activity) getContext();
            LayoutInflater i = a.getLayoutInflater();
            View rowView = convertView;
            
            // A recycled view is reused only when its id equals the layout resource wanted below;
            // otherwise a fresh row is inflated. The tag holds the wrapper that was made at
            // inflation time.
            int rowViewResourceTag = rowView != null ? rowView.getId() : -1;
            Object tag = rowView != null ? rowView.getTag() : null;
            
            
            // Are we actually dealing with a show, or the loading cell?
            if (position < _shows.size()) {
                int resource = R.layout.row_show;
                final ShowEntryWrapper wrap;
                if (rowView == null || rowViewResourceTag != resource) {
                    rowView = i.inflate(resource, null);
                    wrap = new ShowEntryWrapper(rowView, position, getItemId(position));
                    rowView.setTag(wrap);
                } else {
                    wrap = (ShowEntryWrapper) tag;
                    // A recycled row must click through to the show it now displays
                    wrap._position = position;
                    wrap._id = getItemId(position);
                }

                // Reads from `_shows`, the list passed to the superclass constructor.
                Show show = getItem(position);
                
                wrap.populateFrom(show);
            } else if (position == _shows.size() && _showLoadingCell) {
                // We have to show the "loading" row.
                if (_showLoadingCell) {
                    int resource = R.layout.row_loading;
                    LoadingCellWrapper wrap;
                    if (rowView == null || rowViewResourceTag != resource) {
                        rowView = i.inflate(resource, null);

                        wrap = new LoadingCellWrapper(rowView);
                        rowView.setTag(wrap);
                    } else {
                        wrap = (LoadingCellWrapper) tag;
                    }

                    // Fills the loading template with the shows string.
                    String s = String.format(getString(R.string.loading_with_params), getString(R.string.shows));
                    wrap.getText().setText(s);
                }
            }else {
                // Any other position is logged, and `convertView` is returned as given.
                Log.e(LOG_TAG, "asked for unknown row!"
                        + " position=" + position + ", _shows.size()=" + _shows.size()
                        + ", _showLoadingCell=" + _showLoadingCell);
            }

            return rowView;
        }
    }
    
    /**
     * Holds the adapter position and id of the row it is bound to. Both are updated whenever the
     * row is recycled, so a tap reports the show currently shown.
     */
    private final class ShowEntryWrapper extends ThreePartCellWrapper {

        private int _position;
        private long _id;
        
        private ShowEntryWrapper(View baseView, int position, long id) {
            super(baseView);
            _position = position;
            _id = id;

            View main = baseView.findViewById(R.id.main);
            main.setFocusable(true);
            main.setClickable(true);
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the tap to the `ListView` so `onListItemClick` runs. The position
                    // passed is the adapter position, without the heading offset.
                    getListView().performItemClick(v, _position, _id);
                }
            });
        }
        
        private void populateFrom(final Show show) {
            // The row image is the show's logo, looked up in its map of image URLs.
            String imageUrl = show.getImageUrls().get(Show.Image.LOGO);
            
            // Only the URL is set here; the row's views are reused through the
            // `ThreePartCellWrapper` getters.
            getShadow().setAsyncImageUrl(imageUrl);
            getTitle().setText(show.getName());
            getSubtitle().setText(show.getTagline());
        }
    }
}
