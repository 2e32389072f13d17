/*
 * Defers a request failure: run() passes the stored status to the callback's onFailure on whatever
 * thread runs this Runnable.
 */
package dispatch;

import imagepicker.ChannelHelper;
import requests.RequestCallback;

/** Hands a request's failure status to its callback. */
public final class FailureRunnable implements Runnable {
    private final RequestCallback callback;
    private final int status;

    public FailureRunnable(ChannelHelper helper, RequestCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.onFailure(status);
    }
}
