package results;

/** A finished request: status 0 and its value, or the failure status. */
public final class RequestResult {
    public final int status;
    public final Object value;

    public RequestResult(int status, Object value) {
        this.status = status;
        this.value = value;
    }
}
