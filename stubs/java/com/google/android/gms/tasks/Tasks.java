/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (Play services can't be had
 * here): makes tasks that are already complete.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
