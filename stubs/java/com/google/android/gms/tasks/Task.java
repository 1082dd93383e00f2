/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (Play services can't be had
 * here): the result of some work. The tasks of these stand-ins are complete when they are made
 * (Tasks.forResult) and have succeeded, so the success listeners get the result on the main thread
 * and the failure listeners are never called.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TResult mResult;

    Task(TResult result) {
        mResult = result;
    }

    /**
     * The listener gets the result on the main thread; the activity is the one it belongs to.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    /**
     * The task has succeeded, so the listener is not called.
     */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
