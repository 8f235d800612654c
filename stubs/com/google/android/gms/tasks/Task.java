/*
 * Stand-in for Play Services tasks: a result worked out for an activity and delivered to the
 * success listener on the main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {
    /** Works the result out for the activity. */
    protected abstract TResult result(Activity activity);

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        final TResult result = result(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) listener.onSuccess(result);
            }
        });
        return this;
    }
}
