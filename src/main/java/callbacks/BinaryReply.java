package callbacks;

import channel.Reply;

/** The callback that answers one binary message. */
public interface BinaryReply extends Reply {
}
