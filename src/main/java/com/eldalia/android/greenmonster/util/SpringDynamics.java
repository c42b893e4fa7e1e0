package com.eldalia.android.greenmonster.util;

import android.util.Log;

/**
 * Spring dynamics that pull the position towards its limit.
 */
public class SpringDynamics extends Dynamics {

    /**
     * The friction constant.
     */
    private float mFriction;

    /**
     * The spring force is proportional to
     * displacement from the desired spot.  This is the spring constant.
     */
    private float mStiffness;

    /**
     * Damping coefficient, derived from the stiffness and the damping ratio.
     */
    private float mDamping;

    // Below this distance from the limit, acceleration is treated as zero.
    private float DISTANCE_TOLERANCE = 0.2f;

    /**
     * Sets the friction constant.
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

    /**
     * Sets the spring constant and derives the damping from it.
     *
     * @param stiffness The spring force is proportional to
     *                  displacement from the desired spot.
     * @param dampingRatio Ratio used together with the stiffness
     *                  to compute the damping.
     */
    public void setSpring(float stiffness, float dampingRatio) {
        Log.i(logtag(null), "setSpring(stiffness=" + stiffness + ", dampingRatio=" + dampingRatio + ")");
        mStiffness = stiffness;
        // Damping is 2 * ratio * sqrt(stiffness), so a ratio of 1 gives critical damping for unit
        // mass. Example: stiffness 100 and ratio 0.5 give 2 * 0.5 * 10 = 10.
        mDamping = 2.0f * dampingRatio * (float) Math.sqrt(stiffness);
    }

    /**
     * Acceleration towards the limit, or 0 when within the tolerance.
     */
    private float calculateAcceleration(float distanceFromLimit) {
        float acceleration = 0;
        // Inside the tolerance band the spring force is dropped entirely, and onUpdate reads a
        // zero result as the signal to snap to the limit.
        if (Math.abs(distanceFromLimit) > DISTANCE_TOLERANCE) {
            // Spring pull minus velocity damping, with the mass taken as 1.
            acceleration = mStiffness * distanceFromLimit - mDamping * mVelocity;
            Log.d(logtag("Acceleration"), " distanceFromLimit > " + DISTANCE_TOLERANCE + ", acceleration = distanceFromLimit(" + distanceFromLimit + ") * mStiffness(" + mStiffness + ") - mDamping(" + mDamping + ") * mVelocity(" + mVelocity + ") = " + acceleration);
        } else {
            Log.d(logtag("Acceleration"), " distanceFromLimit < " + DISTANCE_TOLERANCE + ", so acceleration=0");
        }

        return acceleration;
    }

    @Override
    protected void onUpdate(int dt) {
        // dt arrives in milliseconds. Converting to seconds keeps stiffness and velocity in
        // per-second units, so 16 ms becomes 0.016.
        float fdt = (float) dt / 1000f;
        float distanceFromLimit = getDistanceToLimit();
        float acceleration = calculateAcceleration(distanceFromLimit);
        float positionBefore = mPosition;

        if (acceleration != 0) {
            // Constant-acceleration step over the interval, p += v*t + a*t^2/2. The position is
            // moved before the velocity so that this step uses the velocity from the start of the
            // interval.
            mPosition += mVelocity * fdt + 0.5f * acceleration * fdt * fdt;
            Log.v(logtag("Position"), "mPosition(" + positionBefore + ") += mVelocity( " + mVelocity + ") * fdt(" + fdt + ") + .5f * a(" + acceleration + ") * fdt(" + fdt + ") * fdt(" + fdt + ") = " + mPosition);

            float velocityBefore = mVelocity;
            mVelocity += acceleration * fdt;
            Log.v(logtag("Velocity"), "mVelocity(" + velocityBefore + ") += a(" + acceleration + ") * fdt( " + fdt + ") = " + mVelocity);

        } else {
            // When acceleration is exactly zero, either inside the tolerance or by cancellation of
            // the two terms, the position jumps straight onto the limit and motion stops.
            mPosition += distanceFromLimit;
            mVelocity = 0;
            Log.v(logtag("Position"), "mPosition(" + positionBefore + ") += distanceFromLimit(" + distanceFromLimit + ") = " + mPosition);
            Log.v(logtag("Velocity"), "mVelocity = 0");
        }
    }
}
