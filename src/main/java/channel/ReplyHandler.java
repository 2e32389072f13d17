package channel;

/** Takes the answer to one message. */
public interface ReplyHandler {
    void onCancel(Object reply);
}
