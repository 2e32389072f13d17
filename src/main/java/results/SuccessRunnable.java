/*
 * Defers a request success: run() passes the stored value to the callback's onSuccess on whatever
 * thread runs this Runnable.
 */
package results;

import imagepicker.ChannelHelper;
import requests.RequestCallback;

/** Hands a request's value to its callback. */
public final class SuccessRunnable implements Runnable {
    private final RequestCallback callback;
    private final Object value;

    public SuccessRunnable(ChannelHelper helper, RequestCallback callback, Object value, int status) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.onSuccess(value);
    }
}
