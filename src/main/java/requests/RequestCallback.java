package requests;

/** The caller that waits for a request's result. */
public interface RequestCallback {
    void onSuccess(Object value);

    void onFailure(int status);
}
