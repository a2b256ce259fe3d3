/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener, built with
 * the app because the push service it belongs to needs Google's servers (see README).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
