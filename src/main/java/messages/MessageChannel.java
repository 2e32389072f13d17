package messages;

import channel.MessageCodec;

/** A named channel and the codec of its messages. */
public class MessageChannel {
    public final String name;
    public final MessageCodec codec;

    public MessageChannel(String name, MessageCodec codec) {
        this.name = name;
        this.codec = codec;
    }
}
