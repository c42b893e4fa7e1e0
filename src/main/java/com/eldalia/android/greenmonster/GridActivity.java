/*
 * Gives an Activity a GridView the way ListActivity gives it a ListView. Each time the content
 * view is set, the grid with id grid is looked up and its item clicks are routed to
 * onGridItemClick, which subclasses override.
 */
package com.eldalia.android.greenmonster;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * ListActivity's counterpart for a content view holding a GridView with the id grid.
 */
public class GridActivity extends Activity {
	private GridView _grid;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// The content view must hold a GridView with this id; otherwise the cast or the next line
		// throws.
		_grid = (GridView) findViewById(R.id.grid);
		_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onGridItemClick(_grid, v, position, id);
			}
		});
	}

	public GridView getGridView() {
		return _grid;
	}

	/**
	 * Called before setContentView, _grid is still null and this throws.
	 */
	public void setGridAdapter(ListAdapter adapter) {
		_grid.setAdapter(adapter);
	}

	protected void onGridItemClick(GridView gridView, View v, int position, long id) {
	}
}
