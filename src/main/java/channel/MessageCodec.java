package channel;

import java.nio.ByteBuffer;

/** Turns messages into bytes and back; the caller that makes a channel hands one in. */
public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
