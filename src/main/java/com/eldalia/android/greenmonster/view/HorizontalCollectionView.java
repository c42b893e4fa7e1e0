/*
 * Shows an adapter's items in a single horizontal row, creating child views only for the part of
 * the row that is on screen and reusing views that scroll off. A drag sets mListLeft, the row's
 * scroll position, and requests a layout; onLayout then drops children that left the view into a
 * recycle cache, fills either edge from the adapter, and positions every child starting at
 * mListLeft + mListLeftOffset. On release, the finger's horizontal velocity seeds an optional
 * Dynamics object, and a runnable reposted about every 20 ms feeds its position back through
 * scrollList until it comes to rest. Taps become item clicks and a held press becomes a long
 * click. After layouts and fling steps, the adapter position under the view's centre is tracked
 * and reported to a listener when it changes.
 */
package com.eldalia.android.greenmonster.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.eldalia.android.greenmonster.util.Dynamics;

import java.util.LinkedList;

/**
 * Children are kept in adapter order: child index i shows adapter position mFirstItemPosition + i,
 * which clickChildAt, longClickChild and convertIndexToPosition rely on.
 */
public class HorizontalCollectionView extends AdapterView<Adapter> {

    private static final String LOG_TAG = HorizontalCollectionView.class.getSimpleName();

    /**
     * Fraction of the view's height used as both the width and the height of every child; in a 200
     * px tall view each child is measured at exactly 190 by 190.
     */
    public static final float DEFAULT_ITEM_HEIGHT = 0.95f;
    /**
     * Multiplier for a child's horizontal slot; the extra 0.05 of its width is split into a margin
     * on each side, so a 190 px child gets a 4 px margin (9.5 / 2, truncated) and a 198 px slot.
     */
    public static final float DEFAULT_ITEM_HORIZONTAL_SPACE = 1.05f;
    /**
     * Vertical wave used in positionItems: child tops follow a sine of their x position, with this
     * wavelength relative to the view height and this amplitude relative to its width; with an
     * amplitude of 0 every child stays vertically centred.
     */
    private static final float WAVELENGTH = 0.9f;
    private static final float AMPLITUDE = 0.0f;

    /**
     * Units for VelocityTracker.computeCurrentVelocity, so fling velocities are in pixels per
     * second.
     */
    private static final int PIXELS_PER_SECOND = 1000;

    /**
     * RESTING between gestures, CLICK from a down until the finger moves past
     * TOUCH_SCROLL_THRESHOLD, SCROLL from then until the gesture ends.
     */
    private static final int TOUCH_STATE_RESTING = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;

    /**
     * Target frame rate of the fling runnable, giving a 20 ms frame.
     */
    private static final int FPS = 50;
    /**
     * Pixels the finger may drift from the down point in x or y before the gesture turns from a
     * click into a scroll.
     */
    private static final int TOUCH_SCROLL_THRESHOLD = 10;
    /**
     * Passed to Dynamics.isAtRest to decide when a fling has settled and the runnable stops
     * reposting itself.
     */
    private static final float POSITION_TOLERANCE = 0.4f;
    private static final float VELOCITY_TOLERANCE = 0.5f;
    /**
     * Extra pixels added in positionItems: each child sits one pixel below centre, and each slot
     * is one pixel wider than getChildWidth reports, because the horizontal fudge is carried into
     * the next child's left.
     */
    private static final int VERTICAL_FUDGE = 1;
    private static final int HORIZONTAL_FUDGE = 1;

    /**
     * Where addAndMeasureChild inserts a new child: RIGHT appends it, LEFT puts it at index 0.
     */
    private static final int LAYOUT_MODE_RIGHT = 0;
    private static final int LAYOUT_MODE_LEFT = 1;

    /**
     * Returned by the child lookups when no child matches, and held by mPressedIndex when nothing
     * is pressed.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * Used when no listener or a null one is set, so the internal calls to _touchListener and
     * mOnCenterIndexChangedListener need no null check.
     */
    private static final TouchListener DEFAULT_TOUCH_LISTENER = new TouchListener() {
        @Override
        public void startTouch(MotionEvent event) {
            // Empty implementation...
        }
        @Override
        public void endTouch(float velocity) {
            // Empty implementation...
        }
    };
    private static final OnCenterIndexChangedListener DEFAULT_ON_CENTER_INDEX_CHANGED_LISTENER = new OnCenterIndexChangedListener() {
        @Override
        public void onCenterIndexChanged(int centerIndex) {
            // Empty implementation...
        }
    };

    private Adapter mAdapter;

    protected int mListLeft;                    // The actual "left"

    private int mListLeftOffset;                // The amount we need to offset
    // mListLeft to derive the left
    // side of the first list item, in
    // case we don't start at position
    // 0

    private int mTouchStartListLeft;
    private int mTouchStartX;
    private int mTouchStartY;

    private int mTouchState = TOUCH_STATE_RESTING;
    /**
     * Last adapter position reported as centred; it starts at 0, so finding position 0 at the
     * centre after the first layout fires no callback.
     */
    private int mCenterIndex = 0;
    /**
     * Views removed by removeNonVisibleViews and handed back to the adapter as convertView by
     * getCachedView; the first view removed is the first reused.
     */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

    private Rect mRect;
    private Runnable mLongPressRunnable;
    private Runnable mDynamicsRunnable;

    /**
     * Adapter positions of the first and last child; mLastItemPosition is set to -1 before an
     * empty row is filled, so fillListRight starts at position 0.
     */
    private int mFirstItemPosition;
    private int mLastItemPosition;

    /**
     * Row position recorded by setSnapPoint; Integer.MIN_VALUE means nothing has been recorded
     * yet.
     */
    private int mLastSnapPos = Integer.MIN_VALUE;

    /**
     * Child index, not adapter position, of the view set pressed on touch down.
     */
    private int mPressedIndex = INVALID_INDEX;

    /**
     * When true, each scrollList call runs setSnapPoint.
     */
    private boolean mSnappy = false;

    public void setSnappy(boolean snappy) {
        mSnappy = snappy;
    }

    public HorizontalCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // A new adapter starts unscrolled at its first item, with none of the old adapter's views
        // and no fling left from the old one.
        removeCallbacks(mDynamicsRunnable);
        mListLeft = 0;
        mListLeftOffset = 0;
        mFirstItemPosition = 0;
        mCachedItemViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public View getSelectedView() {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Both child specs use height * getItemHeight() as an exact size, so items are square; OR-ing
     * the size with MeasureSpec.EXACTLY works because the size fits below the mode bits. A 200 px
     * tall view gives 190.
     */
    protected int getChildWidthMeasureSpec() {
        int size = (int) (getHeight() * getItemHeight());
        return size | MeasureSpec.EXACTLY;
    }

    protected int getChildHeightMeasureSpec() {
        int size = (int) (getHeight() * getItemHeight());
        return size | MeasureSpec.EXACTLY;
    }

    private Dynamics mDynamics;

    public Dynamics getDynamics() {
        return mDynamics;
    }

    /**
     * When a Dynamics is already set, the new one takes over its position and velocity at the
     * current animation time, so a running fling continues on the replacement. Its maximum
     * position is then set to 0, the mListLeft of an unscrolled row.
     */
    public void setDynamics(Dynamics dynamics) {

        if (null != mDynamics) {

            long now = AnimationUtils.currentAnimationTimeMillis();

            dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(), now);

        }
        this.mDynamics = dynamics;
        mDynamics.setMaxPosition(0);


    }

    /**
     * Hooks a subclass can override to change the settle tolerances and the item sizing.
     */
    protected float getPositionTolerance() {
        return POSITION_TOLERANCE;
    }

    protected float getVelocityTolerance() {
        return VELOCITY_TOLERANCE;
    }

    protected float getItemHeight() {
        return DEFAULT_ITEM_HEIGHT;
    }

    protected float getItemHorizontalSpace() {
        return DEFAULT_ITEM_HORIZONTAL_SPACE;
    }

    private VelocityTracker velocityTracker;

    /**
     * Sees touches headed for children. A MOVE past the threshold returns true, so the rest of the
     * gesture goes to onTouchEvent instead of the child; DOWN and UP are handled here too, so a
     * tap on a child still becomes an item click. Any other action, such as a cancel, ends the
     * touch with zero velocity.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                // A tap ends with zero velocity; only a scroll measures fling speed along x.
                float velocity = 0.0f;
                if (mTouchState == TOUCH_STATE_CLICK) {
                    clickChildAt((int) event.getX(), (int) event.getY());
                } else if (mTouchState == TOUCH_STATE_SCROLL) {
                    addMovement(event);
                    velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
                    velocity = velocityTracker.getXVelocity();
                }
                endTouch(velocity);
                break;

            case MotionEvent.ACTION_MOVE:
                intercept = startScrollIfNeeded(event);
                break;

            default:
                endTouch(0.0f);
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no children the event is not consumed; returning false on the down declines the
        // rest of that gesture.
        if (getChildCount() == 0) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag must first cross the threshold; once in SCROLL the row follows the
                // finger's x distance from the down point, added to mTouchStartListLeft.
                if (mTouchState == TOUCH_STATE_CLICK) {
                    startScrollIfNeeded(event);
                }
                if (mTouchState == TOUCH_STATE_SCROLL) {
                    addMovement(event);
                    scrollList((int) event.getX() - mTouchStartX);
                }
                break;

            case MotionEvent.ACTION_UP:
                float velocity = 0.0f;
                if (mTouchState == TOUCH_STATE_CLICK) {
                    clickChildAt((int) event.getX(), (int) event.getY());
                } else if (mTouchState == TOUCH_STATE_SCROLL) {
                    addMovement(event);
                    velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
                    velocity = velocityTracker.getXVelocity();
                }
                endTouch(velocity);
                break;

            default:
                endTouch(0.0f);
                break;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // An empty row is filled rightward from mListLeft. Otherwise offset is mListLeft +
        // mListLeftOffset minus the first child's current left edge, the distance the children
        // will move in this layout: a 30 px drag to the right gives an offset near 30, and
        // children are removed and added as if already shifted by it. positionItems then places
        // every child.
        if (mAdapter != null) {
            int left;
            if (getChildCount() == 0) {
                mLastItemPosition = -1;
                left = mListLeft;
                fillListRight(left, 0);
            } else {
                int offset = mListLeft + mListLeftOffset - getChildLeft(getChildAt(0));
                removeNonVisibleViews(offset);
                fillList(offset);
                checkCenterListItem();
            }

            positionItems();
            invalidate();
        }

    }

    private TouchListener _touchListener = DEFAULT_TOUCH_LISTENER;

    public interface TouchListener {
        public void startTouch(MotionEvent event);

        public void endTouch(float velocity);
    }

    /**
     * A null listener restores the no-op default.
     */
    public void setTouchListener(TouchListener touchListener) {
        if (null != touchListener) {
            _touchListener = touchListener;
        } else {
            _touchListener = DEFAULT_TOUCH_LISTENER;
        }
    }

    private void startTouch(MotionEvent event) {
        // Any running fling is stopped first, so a touch catches a moving row where it is.
        removeCallbacks(mDynamicsRunnable);

        mTouchStartX = (int) event.getX();
        mTouchStartY = (int) event.getY();
        // The drag base is mListLeft as implied by the current first child, or mListLeft itself
        // when there is none. scrollList adds the finger's x delta to it.
        mTouchStartListLeft = getChildCount() == 0 ? mListLeft : getChildLeft(getChildAt(0)) - mListLeftOffset;

        // The long-press runnable fires after the system long-press timeout unless a scroll or the
        // end of the touch removes it first.
        startLongPressCheck();

        // A new tracker is obtained for each touch. endTouch recycles it and clears the field; a
        // down seen by both onInterceptTouchEvent and onTouchEvent recycles the first one here.
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        addMovement(event);

        mTouchState = TOUCH_STATE_CLICK;

        // find the view at the touch point and set its press state.
        int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
        // Only the view under the down point is pressed, and its child index is kept so that
        // resetPressed can release it.
        if (index != INVALID_INDEX) {
            mPressedIndex = index;
            getChildAt(mPressedIndex).setPressed(true);
        }

        _touchListener.startTouch(event);
    }

    /**
     * Empty hook run by endTouch before the fling state is set, for a subclass to adjust its
     * Dynamics.
     */
    protected void updateDynamicsPosition() {
    }

    /**
     * Pins the dynamics' minimum and maximum to a page of the view's width per index; index 2 on a
     * 480 px wide view gives -960. Only the bounds change and nothing is posted, so the row moves
     * only when the fling runnable next runs.
     */
    public void setTargetPosition(long index) {
        Dynamics dynamics = getDynamics();
        float newTargetPosition = -getWidth() * index;
        Log.w(LOG_TAG, "  setTargetPosition(" + index + ") --> newTargetPosition="+newTargetPosition+", dynamics="+dynamics);
        dynamics.setMinPosition(newTargetPosition);
        dynamics.setMaxPosition(newTargetPosition);
        
    }

    /**
     * Movements are dropped when no tracker exists, that is, outside a touch begun by startTouch.
     */
    private void addMovement(MotionEvent event) {
        Log.d(LOG_TAG, "addMovement(" + event.toString() + ")");
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        } else {
        	Log.e(LOG_TAG, "addMovement --> velocityTracker was null!!");
        }
    }

    /**
     * Ends every gesture, taps and cancels included. It releases the tracker and cancels the long
     * press; if a Dynamics is set, it starts the fling runnable from the current mListLeft with
     * the given velocity, even when that velocity is 0. Without a Dynamics the row stays where it
     * was dropped.
     */
    private void endTouch(float velocity) {
        Log.d(LOG_TAG, "endTouch(velocity=" + velocity + ")");

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        updateDynamicsPosition();

        removeCallbacks(mLongPressRunnable);

        if (null == mDynamicsRunnable) {
            mDynamicsRunnable = newDynamicsRunnable();
        }

        if (mDynamics != null) {
            mDynamics.setState(mListLeft, velocity, AnimationUtils.currentAnimationTimeMillis());
            post(mDynamicsRunnable);
        }

        this.mTouchState = TOUCH_STATE_RESTING;
        resetPressed();
        _touchListener.endTouch(velocity);
    }

    /**
     * Starts a fling from code with the same steps as a released drag, without touching the touch
     * state.
     */
    public void startScroll(float velocity) {
        if (null == mDynamicsRunnable) {
            mDynamicsRunnable = newDynamicsRunnable();
        }

        if (mDynamics != null) {
            mDynamics.setState(mListLeft, velocity, AnimationUtils.currentAnimationTimeMillis());
            post(mDynamicsRunnable);
        }
    }

    /**
     * One fling frame: update the dynamics, move the row to its position, recheck the centre item,
     * and repost while the dynamics are not at rest.
     */
    private Runnable newDynamicsRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (mDynamics != null) {
                    // The base is re-derived from the first child, so scrollList(position - base)
                    // sets mListLeft to the dynamics position itself.
                    mTouchStartListLeft = getChildLeft(getChildAt(0)) - mListLeftOffset;
                    long millis = SystemClock.uptimeMillis();
                    mDynamics.update(millis);
                    int result = (int) mDynamics.getPosition() - mTouchStartListLeft;
                    Log.i(LOG_TAG, "dynamicsRunnable.run() -> scrollList(result="+result+"= mDynamics.getPosition() = "+mDynamics.getPosition()+", mTouchStartListLeft= "+mTouchStartListLeft);
                    scrollList(result);
                    checkCenterListItem();

                    if (!mDynamics.isAtRest(getVelocityTolerance(), getPositionTolerance())) {
                        long end = SystemClock.uptimeMillis();
                        // The frame's own cost is subtracted from the 20 ms period; if update and
                        // scroll took 3 ms, the next run comes 17 ms later.
                        postDelayed(mDynamicsRunnable, (1000 / FPS) - (end - millis));
                    }
                }
            }
        };
    }

    /**
     * Only the row position changes here; the children move at the layout this requests.
     */
    private void scrollList(int scrolledDistance) {

        mListLeft = mTouchStartListLeft + scrolledDistance;

        if (mSnappy) {
        	//we are snappy now
        	
        	setSnapPoint();
        	
        }

        requestLayout();
    }

    /**
     * Records the row position at the moment the last adapter item is in the row and its right
     * edge, margin included, is left of the view's right edge, and makes it the dynamics' minimum
     * position. The check needs mLastSnapPos to still be Integer.MIN_VALUE, so the position is
     * taken only once.
     */
    private void setSnapPoint() {
    	
    	
    	// are we at the last list item?
    	if ((mLastSnapPos == Integer.MIN_VALUE) && (mLastItemPosition == mAdapter.getCount() - 1)
    	        && (getChildRight(getChildAt(getChildCount() - 1)) < getWidth())) {

    		Log.i(LOG_TAG, "setSnapPoint(): mLastSnapPos="+ mListLeft);
    		
    	    // we are at the last list item, and are therefore resting at our snap
    	    // point. Save that for later so that we don't reset it every time we
    	    // scroll the list.
    	    mLastSnapPos = mListLeft;
    	    mDynamics.setMinPosition(mLastSnapPos);
    	}
    	
    }

    /**
     * The runnable is built once and reposted on each touch. When it fires it acts only if the
     * gesture is still a click, and it looks up the child at the down point again because the
     * children may have changed since.
     */
    private void startLongPressCheck() {
        if (mLongPressRunnable == null) {
            mLongPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
                        if (index != INVALID_INDEX) {
                            longClickChild(index);
                        }
                    }
                }
            };
        }
        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * The threshold is strict and applies on both axes: from a down at x 100, a move to 110 stays
     * a click and 111 starts a scroll, and vertical drift counts the same way. A true result tells
     * onInterceptTouchEvent to take over the gesture.
     */
    private boolean startScrollIfNeeded(MotionEvent event) {
        int xPos = (int) event.getX();
        int yPos = (int) event.getY();
        boolean scrollStarted = false;

        if (((xPos < mTouchStartX - TOUCH_SCROLL_THRESHOLD) || (xPos > mTouchStartX + TOUCH_SCROLL_THRESHOLD)) || ((yPos < mTouchStartY - TOUCH_SCROLL_THRESHOLD)
                        || (yPos > mTouchStartY + TOUCH_SCROLL_THRESHOLD))) {
            // it has been determined that we are scrolling, so we don't want to
            // long
            // click.
            removeCallbacks(mLongPressRunnable);

            // the view was pressed at the start of a touch sequence. set it to
            // not
            // pressed so that we don't look awkward while scrolling.
            resetPressed();

            mTouchState = TOUCH_STATE_SCROLL;

            scrollStarted = true;
        }

        return scrollStarted;
    }

    /**
     * getChildAt returns null for an index beyond the current children, which the check skips.
     */
    private void resetPressed() {
        if (mPressedIndex != INVALID_INDEX) {
            View pressedView = getChildAt(mPressedIndex);
            if (pressedView != null) {
                pressedView.setPressed(false);
            }
            mPressedIndex = INVALID_INDEX;
        }
    }

    public int getCurrentPosition() {
        status("currentPosition");
        return 0;
    }

    /**
     * Returns the first child whose hit rectangle, in this view's coordinates, contains the point;
     * margins lie outside the hit rectangle. mRect is reused across calls.
     */
    private int getContainingChildIndex(int x, int y) {
        if (mRect == null) {
            mRect = new Rect();
        }
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).getHitRect(mRect);
            if (mRect.contains(x, y)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * Not a distance search: x < 0 gives 0, a point inside a child gives that child, a point at or
     * right of the last child's right edge gives getChildCount(), one past the end, and anything
     * else, such as a point in the margin gap between two children, gives INVALID_INDEX.
     */
    private int getNearestChildIndex(int x, int y) {
        if (mRect == null) {
            mRect = new Rect();
        }

        int idx = INVALID_INDEX;

        if (getChildCount() > 0) {
            if (x < 0)
                idx = 0;

            for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).getHitRect(mRect);
                if (mRect.contains(x, y)) {
                    idx = index;
                }
            }

            getChildAt(getChildCount() - 1).getHitRect(mRect);
            if (!mRect.isEmpty()) {
                if (x >= mRect.right) {
                    idx = getChildCount();
                }
            }
        }

        return idx;
    }

    /**
     * Maps the child under the point to its adapter position and id, and reports them through
     * AdapterView.performItemClick.
     */
    private void clickChildAt(int x, int y) {
        int index = getContainingChildIndex(x, y);
        if (index != INVALID_INDEX) {
            View itemView = getChildAt(index);
            int position = mFirstItemPosition + index;
            long id = mAdapter.getItemId(position);
            performItemClick(itemView, position, id);
        }
    }

    /**
     * Reports only to a listener set with setOnItemLongClickListener.
     */
    private void longClickChild(int index) {
        View itemView = getChildAt(index);
        int position = mFirstItemPosition + index;
        long id = mAdapter.getItemId(position);

        OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null) {
            listener.onItemLongClick(this, itemView, position, id);
        }
    }

    /**
     * First pass: unless the adapter's last item is already in the row, children whose right edge
     * plus the offset is left of 0 are removed from the front. Second pass: unless the row starts
     * at position 0, children whose left edge plus the offset is past the view's width are removed
     * from the back. Both passes stop at one remaining child, and removed views go to the recycle
     * cache.
     */
    private void removeNonVisibleViews(int offset) {
        int childCount = getChildCount();

        if (mLastItemPosition != mAdapter.getCount() - 1) {
            // more items exist, so skip the bits if we aren't showing more than
            // 1 item
            // at a time
            if (childCount > 1) {
                // as long as the right bounds of the first view in our child
                // list
                // are past the left bound of this collection view, remove views
                // from the list and keep looking
                View child;
                for (child = getChildAt(0); (child != null) && (getChildRight(child) + offset < 0); child = childCount > 1 ? getChildAt(0) : null) {
                    removeViewInLayout(child);
                    childCount--;
                    mCachedItemViews.addLast(child);
                    mFirstItemPosition++;

                    // Removing a 198 px slot from the front raises mListLeftOffset by 198, so
                    // mListLeft + mListLeftOffset still names the new first child's left edge.
                    mListLeftOffset += getChildWidth(child);
                }

            }
        }

        if (mFirstItemPosition != 0) {
            // there are covers behind us, so skip the bits if we aren't showing
            // more than
            // 1 item at a time
            if (childCount > 1) {
                // as long as the left bounds of the last view in our child
                // list
                // are past the right bound of this collection view, remove views
                // from the list and keep looking
                View child;
                for (child = getChildAt(childCount - 1); (child != null)
                        && (getChildLeft(child) + offset > getWidth()); child = childCount > 1 ? getChildAt(childCount - 1) : null) {
                    removeViewInLayout(child);
                    childCount--;
                    mCachedItemViews.addLast(child);
                    mLastItemPosition--;
                }

            }
        }
    }

    /**
     * The right side is filled first, from the last child's right edge, then the left side from
     * the first child's left edge; both edges are pre-offset positions, with the offset added in
     * the fill tests.
     */
    private void fillList(int offset) {

        int edge;
        edge = getChildRight(getChildAt(getChildCount() - 1));
        fillListRight(edge, offset);
        edge = getChildLeft(getChildAt(0));
        fillListLeft(edge, offset);

    }

    /**
     * Appends views while the next slot would start left of the view's right edge and items
     * remain; on a 480 px view with 198 px slots from edge 0, it stops at edge 594 after three
     * children. The new view is measured before its width is read.
     */
    private void fillListRight(int edge, int offset) {
        while ((edge + offset < getWidth()) && (mLastItemPosition < mAdapter.getCount() - 1)) {
            mLastItemPosition++;
            View newRight = mAdapter.getView(mLastItemPosition, getCachedView(), this);

            addAndMeasureChild(newRight, LAYOUT_MODE_RIGHT);
            edge += getChildWidth(newRight);
        }
    }

    /**
     * Prepends views while the left edge plus the offset is right of 0 and earlier items exist,
     * lowering mListLeftOffset by each width so that mListLeft + mListLeftOffset becomes the new
     * first child's left.
     */
    private void fillListLeft(int edge, int offset) {
        while ((edge + offset > 0) && (mFirstItemPosition > 0)) {
            mFirstItemPosition--;

            View newLeft = mAdapter.getView(mFirstItemPosition, getCachedView(), this);

            addAndMeasureChild(newLeft, LAYOUT_MODE_LEFT);

            int width = getChildWidth(newLeft);
            edge -= width;
            mListLeftOffset -= width;
        }
    }

    /**
     * Children without layout params get WRAP_CONTENT ones, but the exact specs decide the size.
     * addViewInLayout adds without requesting another layout, as this runs inside onLayout, and
     * measuring here lets the fill loops read the width at once.
     */
    private void addAndMeasureChild(View child, int layoutMode) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        addViewInLayout(child, layoutMode == LAYOUT_MODE_LEFT ? 0 : -1, params, true);
        child.measure(getChildWidthMeasureSpec(), getChildHeightMeasureSpec());
    }

    /**
     * Lays children end to end, each centred vertically and starting one margin plus
     * HORIZONTAL_FUDGE after the previous slot. In a 200 px tall view with 190 px items and left
     * 0, the first child spans 5 to 195 across and 6 to 196 down, and the next slot starts at 199.
     */
    private void positionItems() {
        int left = mListLeft + mListLeftOffset;
        float amplitude = getWidth() * AMPLITUDE;
        float frequency = 1.0f / (getHeight() * WAVELENGTH);

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int top = (int) (amplitude * Math.sin(2.0 * Math.PI * frequency * left));

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            top += (getHeight() - height) / 2;
            top += VERTICAL_FUDGE;

            int margin = getChildMargin(child);
            int childLeft = left + margin + HORIZONTAL_FUDGE;
            child.layout(
                    childLeft,
                    top,
                    childLeft + width,
                    top + height);

            left = childLeft + margin + width;
        }
    }

    /**
     * Returns null when the cache is empty, leaving the adapter to create a new view.
     */
    private View getCachedView() {
        return mCachedItemViews.size() != 0 ? mCachedItemViews.removeFirst() : null;
    }

    private int getChildWidth(View child) {
        // measured width plus the margin on both sides
        return child.getMeasuredWidth() + getChildMargin(child) * 2;
    }

    /**
     * Child edges widened by the margin, matching the slot that getChildWidth reports.
     */
    private int getChildLeft(View child) {
        return child.getLeft() - getChildMargin(child);
    }

    private int getChildRight(View child) {
        return child.getRight() + getChildMargin(child);
    }

    private int getChildMargin(View child) {
        return (int) (child.getMeasuredWidth() * (getItemHorizontalSpace() - 1) / 2);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        Log.v(LOG_TAG, "requestFocus(direction=" + direction + ", previouslyFocusedRect=" + previouslyFocusedRect + ")");
        boolean success = false;

        View centerChild = getCenterChild();
        if (centerChild != null) {
            success = centerChild.requestFocus();
        }

        return success;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        Log.v(LOG_TAG, "requestChildFocus(child=" + child + ", focused=" + focused + ")");
        Log.v(LOG_TAG, "     child LRwM={" + getChildLeft(child) + ", " + getChildRight(child) + ", " + getChildWidth(child) + ", "
                + getChildMargin(child) + "}");
        centerChild(child);

        super.requestChildFocus(child, focused);
    }

    private void centerChild(View child) {
        // find the difference between where the specified child currently is and
        // where it should be, which is the center of the screen, adjust the list
        // left offset value accordingly
        int width = getChildWidth(child);
        // On a 480 px view, a slot starting at 300 with width 198 has its centre at 399, so transX
        // is -159 and the row moves left by 159 at the next layout; the Dynamics are not involved.
        int left = getChildLeft(child);
        int halfChildWidth = width / 2;
        int childCenter = halfChildWidth + left;
        int collectionCenter = getWidth() / 2;
        int transX = collectionCenter - childCenter;
        mListLeft = mListLeft + transX;
        requestLayout();
    }

    /**
     * Debug logging of scroll and touch state, followed by each child's edges.
     */
    private void status(String label) {
        String result = ", mTouchState=" + mTouchState 
        		+ ", mTouchStartX="+mTouchStartX
        		+ ", mTouchStartY="+mTouchStartY
        		+ ", mTouchStartListLeft="+mTouchStartListLeft
        		+ ", mListLeft=" + mListLeft + ", mListLeftOffset=" + mListLeftOffset
                + ", mFirstItemPosition=" + mFirstItemPosition + ", mLastItemPosition=" + mLastItemPosition
                + ", mLastSnapPos=" + mLastSnapPos
                + ", mPressedIndex=" + mPressedIndex;

        Log.v(LOG_TAG, label + ":  " + result);

        childDimensions();

    }

    private void childDimensions() {
        for (int i = 0; i < getChildCount(); i++) {
            View viewChild = getChildAt(i);
            String result =
                    "L, R, W, M: "
                            + getChildLeft(viewChild) + ", " + getChildRight(viewChild) + ", " + getChildWidth(viewChild)
                            + ", " + getChildMargin(viewChild);
            Log.i("HCVChildren", i + ": " + result);

        }

    }

    /**
     * INVALID_INDEX passes through; any other index is clamped into the current children before
     * mFirstItemPosition is added, so the one-past-the-end value from getNearestChildIndex maps to
     * the last child: with first position 3 and 4 children, index 4 gives 6.
     */
    private int convertIndexToPosition(int index) {
        int position;
        if (index == INVALID_INDEX) {
            position = INVALID_INDEX;
        } else {

            if (index >= getChildCount())
                index = getChildCount() - 1;
            if (index < 0)
                index = 0;

            if (index <= getChildCount()) {
                position = this.mFirstItemPosition + index;
            } else {
                position = INVALID_INDEX;
            }

        }
        return position;
    }

    private int getCenterChildIndex() {
        return getNearestChildIndex(getWidth() / 2, getHeight() / 2);
    }

    public int getCenterChildPosition() {
        return convertIndexToPosition(getCenterChildIndex());

    }

    /**
     * @return the child View nearest to the center of this view, or null if there is none.
     */
    private View getCenterChild() {
        int nearestIdx = getCenterChildIndex();
        // getChildAt gives null for INVALID_INDEX and for the one-past-the-end index.
        return getChildAt(nearestIdx);
    }

    /**
     * Runs after layouts with children and after each fling frame; the reported position is
     * INVALID_INDEX while the centre lies in a gap between children.
     */
    private void checkCenterListItem() {
        int centerIndex = getCenterChildIndex();
        int centerPosition = convertIndexToPosition(centerIndex);

        Log.v(LOG_TAG, "checkCenterListItem() --> centerIndex(" + centerIndex + ") --> setting centerPosition to " + centerPosition);

        setCenterPosition(centerPosition);

    }

    public void refresh() {
        // Needs a BaseAdapter; the cast throws for any other Adapter.
        BaseAdapter checkedAdapter = (BaseAdapter) getAdapter();
        checkedAdapter.notifyDataSetChanged();
        checkCenterListItem();
        this.setFocusable(true);
    }

    /**
     * The value is an adapter position despite the parameter name; the listener fires only when it
     * differs from the last one reported.
     */
    private void setCenterPosition(int centerIndex) {
        if (centerIndex != mCenterIndex) {
            Log.d(LOG_TAG, "setCenterIndex(centerIndex=" + centerIndex + ")");
            mCenterIndex = centerIndex;
            onCenterIndexChanged(mCenterIndex);

        }
    }

    private void onCenterIndexChanged(int newIndex) {
        mOnCenterIndexChangedListener.onCenterIndexChanged(newIndex);
    }

    // Center Selected Listener
    /**
     * Interface definition for a callback to be invoked when the item at the center of this view changes.
     */
    public interface OnCenterIndexChangedListener {
        /**
         * Callback method to be invoked when the item at the center of this view changes.
         * 
         * @param newIndex
         *            The new center position of this HorizontalCollectionView.
         */
        void onCenterIndexChanged(int newIndex);
    }

    private OnCenterIndexChangedListener mOnCenterIndexChangedListener = DEFAULT_ON_CENTER_INDEX_CHANGED_LISTENER;

    public void setOnCenterIndexChangedListener(OnCenterIndexChangedListener listener) {
        if (null != listener) {
            mOnCenterIndexChangedListener = listener;
        } else {
            mOnCenterIndexChangedListener = DEFAULT_ON_CENTER_INDEX_CHANGED_LISTENER;
        }
    }

    /**
     * Returns the last adapter position reported to the centre listener.
     */
    public int getCenterIndex() {
        return mCenterIndex;
    }
}
