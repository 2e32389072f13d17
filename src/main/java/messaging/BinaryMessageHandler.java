package messaging;

import java.nio.ByteBuffer;

import callbacks.BinaryReply;

/** Handles one message in its encoded form. */
public interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply callback);
}
