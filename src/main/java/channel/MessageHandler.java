package channel;

/** Gets each decoded message and answers it through reply.reply(answer). */
public interface MessageHandler {
    void onMessage(Object message, ReplyHandler reply);
}
