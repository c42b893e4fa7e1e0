/*
 * Shows an episode's comments in a list that loads them page by page from the API as the user
 * scrolls. setEpisode closes the previous ThumbnailAdapter, and update() builds a fresh comment
 * list, cursor and adapter chain: a ThumbnailAdapter wrapping the endless CommentsAdapter, which
 * wraps an ArrayAdapter over _comments. Each fetch runs in cacheInBackground, where a listener
 * buffers comments and records the paging cursor and an empty flag. appendCachedData then moves
 * the buffered comments into the ArrayAdapter. After an error or an empty thread, getCount shrinks
 * the list to a single message row.
 */
package com.eldalia.android.greenmonster.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.eldalia.android.greenmonster.API;
import com.eldalia.android.greenmonster.R;
import com.eldalia.android.greenmonster.ShowApplication;
import com.eldalia.android.greenmonster.model.Comment;
import com.eldalia.android.greenmonster.model.Episode;
import com.eldalia.android.greenmonster.util.ICursoredProgressListener;
import com.eldalia.android.greenmonster.util.IOperationResult;
import com.eldalia.android.greenmonster.view.wrappers.CommentCellViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class EpisodeComments extends LinearLayout {
    private static final String LOG_TAG = EpisodeComments.class.getSimpleName();
    public static final int PAGE_SIZE = 15;

    private Episode _episode;
    private List<Comment> _comments = new ArrayList<Comment>();
    private ThumbnailAdapter _thumbnailAdapter = null;
    private ListView _list;
    
    /**
     * Cleared by notifyEmpty on the loading thread and read on the UI thread, hence volatile; it
     * stays true until the API reports no comments.
     */
    private volatile boolean _haveComments = true;
    /**
     * Paging cursor sent with each getComments call; null asks for the first page, and the
     * listener replaces it whenever the API calls setCursor.
     */
    private volatile String _cursor = null;
    
    public EpisodeComments(Context context) {
        super(context);
        init(context);
    }
    
    public EpisodeComments(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.episode_comments, this, true);

        _list = (ListView) findViewById(android.R.id.list);
        _list.setDivider(context.getResources().getDrawable(R.drawable.blank));
        // The blank drawable, 4 pixels high, spaces the rows without a visible line.
        _list.setDividerHeight(4);
    }
    
    public void setEpisode(Episode episode) {
        if (_episode != episode) {
            _episode = episode;
            
            // The old adapter is closed and dropped so that update() builds a new one over the new
            // comment list; otherwise update() would reuse the adapter still wrapping the previous
            // episode's list.
            if (_thumbnailAdapter != null) {
                _thumbnailAdapter.close();
                _thumbnailAdapter = null;
            }
            
            update();
            
            // The list is freshly emptied by update(), so this makes the view unfocusable until
            // comments arrive and appendCachedData sets it again.
            setFocusable(_comments != null && _comments.size() > 0);
        }
    }
    
    /**
     * Replaces the comment list with a new empty one and starts paging from the first page; the
     * thumbnail adapter closed by setEpisode is built anew around that list.
     */
    private void update() {
        if (_episode != null) {
            // _comments must be replaced before the adapters are built, because CommentsAdapter's
            // ArrayAdapter wraps whichever list this field holds at construction, and the
            // adapter's position checks compare against this same list.
            _comments = new ArrayList<Comment>();
            _cursor = null;
            _haveComments = true;
            
            if (this._thumbnailAdapter == null) {
                // The context must be an Activity for this cast, and images are loaded through the
                // application-wide cache for the views listed in CommentCellViewWrapper.IMAGE_IDS.
                this._thumbnailAdapter = new ThumbnailAdapter((Activity) getContext(), new CommentsAdapter(), ShowApplication.getInstance().getCache(), CommentCellViewWrapper.IMAGE_IDS);
            }
            _list.setAdapter(this._thumbnailAdapter);
        }
    }
    
    public boolean canFocus() {
        return _comments != null && _comments.size() > 0;
    }
    
    /**
     * Endless adapter for one episode. Its error flag starts false and is never cleared, so after
     * a failed fetch the list keeps showing the error row until setEpisode builds a new adapter.
     * _loadingLock guards the buffer shared by the loading thread and appendCachedData, and
     * _errorLock guards _isError, which the UI-thread methods read.
     */
    private final class CommentsAdapter extends EndlessAdapter {
        private List<Comment> _loadingComments = new ArrayList<Comment>();
        private Object _loadingLock = new Object();
        private boolean _isError = false;
        private Object _errorLock = new Object();

        @SuppressWarnings("unchecked")
        public CommentsAdapter() {
            // Wraps the current _comments list, so comments added through the ArrayAdapter land in
            // that list and count toward _comments.size().
            super(
                    new ArrayAdapter<Comment>(
                            EpisodeComments.this.getContext(),
                            R.layout.row_comment,
                            R.id.title,
                            EpisodeComments.this._comments
                            )
                    );
        }
        
        @Override
        protected View getPendingView(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) EpisodeComments.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.row_comment, null);
            CommentCellViewWrapper wrapper = new CommentCellViewWrapper(row);
            row.setTag(wrapper);
            
            wrapper.getMain().setVisibility(View.GONE);
            wrapper.getLoading().setVisibility(View.VISIBLE);
            wrapper.getLoadingText().setText(String.format(EpisodeComments.this.getContext().getString(R.string.loading_with_params), EpisodeComments.this.getContext().getString(R.string.comments)));
            
            return row;
        }
        
        @Override
        protected void rebindPendingView(int position, View row) {
            Log.d(LOG_TAG, "rebindPendingView(position="+position+") --> row="+row+", cursor="+EpisodeComments.this._cursor+", haveComments="+EpisodeComments.this._haveComments);
            boolean isError;
            if (row != null && row.getTag() != null && row.getTag() instanceof CommentCellViewWrapper) {
                CommentCellViewWrapper wrapper = (CommentCellViewWrapper) row.getTag();
                
                if (position < EpisodeComments.this._comments.size()) {
                    Comment item = (Comment) getItem(position);
                    wrapper.populateFrom(item);
                    
                    EpisodeComments.this._thumbnailAdapter.processView(row);
                } else {
                    synchronized (this._errorLock) {
                        isError = this._isError;
                    }
                    
                    if (isError) {
                        Log.d(LOG_TAG, " \t\tisError");
                        wrapper.showMessage(EpisodeComments.this.getContext().getString(R.string.comments_error));
                    } else if (!EpisodeComments.this._haveComments) {
                        Log.d(LOG_TAG, " \t\t!_haveComments");
                        wrapper.showMessage(EpisodeComments.this.getContext().getString(R.string.no_comments_available));
                    } else {
                        Log.e(LOG_TAG, "createView --> asked for comment at invalid position "+position);
                    }
                }
            } else {
                Log.e(LOG_TAG, "rebindPendingView() for "+row+" --> tag is not right");
            }            
        }
        
        @Override
        protected boolean cacheInBackground() {
            ICursoredProgressListener<Comment> l = new ICursoredProgressListener<Comment>() {
                @Override
                public void publishProgress(Comment progress) {
                    synchronized (CommentsAdapter.this._loadingLock) {
                        // on loading thread
                        Log.e(LOG_TAG, "publishProgress(progress="+progress+")");
                        
                        CommentsAdapter.this._loadingComments.add(progress);
                    }
                }
                
                @Override
                public void setCursor(String cursor) {
                    Log.d(LOG_TAG, "listener.setCursor("+cursor+")");
                    EpisodeComments.this._cursor = cursor;
                }
                
                @Override
                public void notifyEmpty() {
                    Log.d(LOG_TAG, "listener.notifyEmpty()");
                    EpisodeComments.this._haveComments = false;
                }
                
            };

            IOperationResult result = API.get().getComments(l, EpisodeComments.this._episode.getThreadIdent(), EpisodeComments.this._cursor, PAGE_SIZE);
            Log.e(LOG_TAG, "cacheInBackground --> getComments(_cursor="+EpisodeComments.this._cursor+", pageSize="+PAGE_SIZE+" --> result="+result);
            
            // A null or failed result sets the lasting error flag that getCount and both row
            // builders check.
            if (result == null || !result.isGood()) {
                synchronized (this._errorLock) {
                    this._isError = true;
                }
            } 
            
            return (result != null && result.isGood() ? EpisodeComments.this._cursor != null : false);
            
        }
        
        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            boolean isError;
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) EpisodeComments.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_comment, null);
                row.setTag(new CommentCellViewWrapper(row));
            }

            Log.d(LOG_TAG, "rebindPendingView(position="+position+") --> cursor="+EpisodeComments.this._cursor+", haveComments="+EpisodeComments.this._haveComments);
            CommentCellViewWrapper wrapper = (CommentCellViewWrapper) row.getTag();
            synchronized (this._errorLock) {
                isError = this._isError;
            }
            // After an error the one row left shows its message, even where comments had loaded.
            if (!isError && position < EpisodeComments.this._comments.size()) {
                Comment item = (Comment) getItem(position);
                wrapper.populateFrom(item);
            } else {
                if (isError) {
                    Log.d(LOG_TAG, " \t\tisError");
                    wrapper.showMessage(EpisodeComments.this.getContext().getString(R.string.comments_error));
                } else if (!EpisodeComments.this._haveComments) {
                    Log.d(LOG_TAG, " \t\t!_haveComments");
                    wrapper.showMessage(EpisodeComments.this.getContext().getString(R.string.no_comments_available));
                } else {
                    Log.e(LOG_TAG, "createView --> asked for comment at invalid position "+position);
                }
            }
            
            return row;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void appendCachedData() {
            // Runs after a fetch finishes. Draining the buffer under the lock that publishProgress
            // uses keeps comments from being lost or added twice, and clearing it lets the next
            // page start empty.
            synchronized (this._loadingLock) {
                Log.d(LOG_TAG, "appendCachedData");
                ArrayAdapter<Comment> adapter = (ArrayAdapter<Comment>) getWrappedAdapter();
                
                for (Comment t : this._loadingComments) {
                    adapter.add(t);
                }
                this._loadingComments.clear();
            }
            EpisodeComments.this.setFocusable(canFocus());
        }
        
        /**
         * Every row is disabled, so comments cannot be selected or clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        /**
         * An error or an empty thread collapses the list to one row, which createView or
         * rebindPendingView turns into the message. Otherwise EndlessAdapter's count is used, and
         * it includes the pending row while more pages may follow.
         */
        public int getCount() {
            int out;
            boolean isError = false;

            synchronized (this._errorLock) {
                if (this._isError) {
                    isError = true;
                }
            }
            
            if (isError) {
                out = 1;
            } else if (!EpisodeComments.this._haveComments) {
                out = 1;
            } else {
                out = super.getCount();
            }
            
            Log.v(LOG_TAG, "getCount() --> "+out);
            return out;
        }
    }    
}
