package com.commonsware.cwac.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Stand-in for the CWAC adapter library's AdapterWrapper: hands every call on to the wrapped
 * adapter, and the wrapped adapter's data changes on to this one's observers.
 */
public class AdapterWrapper extends BaseAdapter {
	private final ListAdapter _wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		_wrapped = wrapped;
		_wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter() {
		return _wrapped;
	}

	public int getCount() {
		return _wrapped.getCount();
	}

	public Object getItem(int position) {
		return _wrapped.getItem(position);
	}

	public long getItemId(int position) {
		return _wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return _wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return _wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return _wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return _wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return _wrapped.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return _wrapped.getView(position, convertView, parent);
	}
}
