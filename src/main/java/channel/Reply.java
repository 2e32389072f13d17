package channel;

/** The answer to one message. */
public interface Reply {
    void reply(Object reply);
}
