// Stand-in for Google Play services' PendingResult: the real client needs the Play services app of
// a device. The result is known at once; the callback gets it through the main looper, as with the
// real asynchronous answer.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
