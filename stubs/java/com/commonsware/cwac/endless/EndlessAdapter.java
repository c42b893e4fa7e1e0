package com.commonsware.cwac.endless;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

/**
 * Stand-in for the CWAC endless library's EndlessAdapter: while it keeps appending it shows one
 * pending row after the wrapped rows, and showing that row loads the next batch in the background.
 */
public abstract class EndlessAdapter extends AdapterWrapper {
	private View _pendingView = null;
	private int _pendingPosition = -1;
	private boolean _keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	/**
	 * Runs off the UI thread; returns whether a pending row follows the next append.
	 */
	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract void rebindPendingView(int position, View row);

	protected abstract View createView(int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return getWrappedAdapter().getCount() + (_keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < getWrappedAdapter().getCount() ? getWrappedAdapter().getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < getWrappedAdapter().getCount() ? getWrappedAdapter().getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return getWrappedAdapter().getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < getWrappedAdapter().getCount() ? getWrappedAdapter().getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (_keepOnAppending && position == getWrappedAdapter().getCount()) {
			if (_pendingView == null) {
				_pendingView = getPendingView(parent);
				_pendingPosition = position;
				new AppendTask().execute();
			}
			return _pendingView;
		}
		return createView(position, convertView, parent);
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean keepOnAppending) {
			_keepOnAppending = keepOnAppending;
			appendCachedData();
			rebindPendingView(_pendingPosition, _pendingView);
			_pendingView = null;
			_pendingPosition = -1;
			notifyDataSetChanged();
		}
	}
}
