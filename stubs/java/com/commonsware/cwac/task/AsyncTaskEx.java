package com.commonsware.cwac.task;

import android.os.AsyncTask;

/**
 * Stand-in for the CWAC task library's AsyncTaskEx: the platform's AsyncTask does the work, so this
 * only hands on to it.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
