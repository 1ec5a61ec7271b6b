/* Stand-in for Google Play services tasks (served only as an Android archive). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
