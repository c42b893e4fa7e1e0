package com.eldalia.android.greenmonster.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldalia.android.greenmonster.StandIn;
import com.eldalia.android.greenmonster.util.SpringDynamics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorizontalCollectionViewTest {
	private HorizontalCollectionView _view;
	private int _created = 0;
	private int _centre = Integer.MIN_VALUE;
	private int _clicked = -1;

	@Before
	public void showTwentyItems() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		_view = new HorizontalCollectionView(a, null);
		SpringDynamics dynamics = new SpringDynamics();
		dynamics.setSpring(150, 0.9f);
		_view.setDynamics(dynamics);
		_view.setAdapter(new BaseAdapter() {
			public int getCount() { return 20; }
			public Object getItem(int position) { return position; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) convertView;
				if (item == null) {
					_created++;
					item = new TextView(parent.getContext());
				}
				item.setText("Item " + position);
				return item;
			}
		});
		_view.setOnCenterIndexChangedListener(centre -> _centre = centre);
		_view.setOnItemClickListener((parent, v, position, id) -> _clicked = position);
		FrameLayout frame = new FrameLayout(a);
		frame.addView(_view, new FrameLayout.LayoutParams(400, 100));
		a.setContentView(frame);
		StandIn.idleFor(0);
	}

	private void drag(int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, 50, 0));
		StandIn.idleFor(0);
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	private String text(int index) {
		return ((TextView) _view.getChildAt(index)).getText().toString();
	}

	@Test
	public void buildsOnlyWhatFitsAndRecyclesOnADrag() {
		// 95 px square items, 100 px apart, in a 400 px row
		assertEquals(5, _view.getChildCount());
		assertEquals("Item 0", text(0));
		assertEquals(3, _view.getChildAt(0).getLeft());
		drag(300, 50);
		StandIn.idleFor(2);
		assertEquals("Item 2", text(0));
		assertTrue(_view.getChildCount() <= 6);
		drag(350, 0);
		drag(350, 0);
		StandIn.idleFor(2);
		assertEquals("Item 9", text(0));
		// the views that scrolled out were handed back in
		assertTrue(_created <= 6);
	}

	@Test
	public void theSpringPullsARowDraggedPastItsStartBack() {
		drag(50, 250);
		assertTrue(_view.getChildAt(0).getLeft() > 150);
		StandIn.idleFor(3);
		assertEquals(0, _view.getDynamics().getPosition(), 0.5);
		assertTrue(_view.getDynamics().isAtRest(0.5f, 0.4f));
		assertEquals("Item 0", text(0));
		assertEquals(3, _view.getChildAt(0).getLeft());
	}

	@Test
	public void theCentreListenerHearsTheNewCentreAndATapClicksTheItemUnderIt() {
		drag(300, 150);
		StandIn.idleFor(2);
		int centre = _view.getCenterChildPosition();
		assertEquals(centre, _centre);
		View atCentre = null;
		for (int i = 0; i < _view.getChildCount(); i++) {
			View child = _view.getChildAt(i);
			if (child.getLeft() <= 200 && child.getRight() > 200) {
				atCentre = child;
			}
		}
		assertEquals("Item " + centre, ((TextView) atCentre).getText().toString());

		long t = SystemClock.uptimeMillis();
		int x = _view.getChildAt(1).getLeft() + 10;
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
		assertEquals(text(1), "Item " + _clicked);
	}

	@Test
	public void aNewAdapterStartsAtItsFirstItemAndAnEmptyOneTakesATouch() {
		drag(350, 0);
		StandIn.idleFor(2);
		_view.setAdapter(new android.widget.ArrayAdapter<String>(_view.getContext(), android.R.layout.simple_list_item_1,
				new String[] { "New 0", "New 1", "New 2", "New 3", "New 4", "New 5" }));
		StandIn.idleFor(0);
		assertEquals("New 0", text(0));
		assertEquals(3, _view.getChildAt(0).getLeft());
		long t = SystemClock.uptimeMillis();
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 50, 0));
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 110, 50, 0));
		assertEquals(1, _clicked);

		_view.setAdapter(new android.widget.ArrayAdapter<String>(_view.getContext(), android.R.layout.simple_list_item_1));
		StandIn.idleFor(0);
		_view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 110, 50, 0));
		assertEquals(0, _view.getChildCount());
	}

	@Test
	public void aTargetPositionPinsTheDynamicsToThatPage() {
		_view.setTargetPosition(2);
		_view.startScroll(0);
		StandIn.idleFor(3);
		assertEquals(-800, _view.getDynamics().getPosition(), 0.5);
		assertEquals("Item 8", text(0));
	}
}
