// Stand-in for a Play services call's pending result: the stand-in calls finish at once, so the
// result is handed to the callback when it is set.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
