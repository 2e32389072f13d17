package channel;

/** Takes the answer to one message. */
public interface ReplyHandler {
    void reply(Object reply);
}
