package com.eldalia.android.greenmonster.util;

/**
 * A position and velocity moving between a min and a max limit; subclasses give the motion in
 * onUpdate.
 */
public abstract class Dynamics {
    protected float mPosition;
    protected float mVelocity;
    /**
     * The limits span the whole float range, so nothing is outside them until they are set.
     */
    protected float mMinPosition = -Float.MAX_VALUE;
    protected float mMaxPosition = Float.MAX_VALUE;
    protected long mLastTime = 0;

    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    /**
     * At rest when slower than velocityTolerance and no further than positionTolerance outside the
     * limits.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        // The test is strict, so a velocityTolerance of 0 never counts as standing still.
        boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
        // With a max of 100 and a positionTolerance of 0.5, a position of 100.4 is within the
        // limits and 100.5 is not.
        boolean withinLimits = mPosition - positionTolerance < mMaxPosition
                && mPosition + positionTolerance > mMinPosition;
        return standingStill && withinLimits;
    }

    /**
     * Advances the motion to now, in milliseconds.
     */
    public void update(long now) {
        // mLastTime starts at 0, so calling update before setState passes the whole of now as dt.
        // The cast to int keeps only differences that fit in an int.
        int dt = (int) (now - mLastTime);
        mLastTime = now;
        onUpdate(dt);
    }

    /**
     * 0 inside the limits, else the signed distance from the position to the limit it passed.
     */
    protected float getDistanceToLimit() {
        // With a max of 100 and a position of 120 this gives -20. With a min of 0 and a position
        // of -5 it gives 5. The sign points back inside the limits.
        if (mPosition > mMaxPosition) {
            return mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            return mMinPosition - mPosition;
        }
        return 0;
    }

    protected String logtag(String suffix) {
        String tag = getClass().getSimpleName();
        // A null suffix gives the bare class name. Otherwise the result is "Name.suffix".
        return suffix == null ? tag : tag + "." + suffix;
    }

    /**
     * @param dt the time passed since the last update, in milliseconds
     */
    protected abstract void onUpdate(int dt);
}
