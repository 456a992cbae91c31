/*
 * Runs a unit of work on a fresh thread for each execute call and hands its result back through a
 * Handler on the main looper.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Looper;

import com.minonia.util.LogImpl;

/**
 * onPreExecute runs on the caller's thread, doInBackground on a new thread, onPostExecute on the
 * main thread; isFinished turns true just before onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    protected final LogImpl log;
    private volatile boolean finished = false;

    public AsyncTask(LogImpl log) {
        this.log = log;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void execute(final Params... params) {
        this.onPreExecute();
        // The Handler is bound to the main looper, so execute may be called from any thread and
        // onPostExecute still runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the worker thread ends, nothing is posted and
                // isFinished stays false.
                final Result result = AsyncTask.this.doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTask.this.finished = true;
                        AsyncTask.this.onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
