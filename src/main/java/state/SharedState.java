package state;

import java.util.concurrent.ConcurrentLinkedQueue;

import callbacks.ChangeListener;
import plugins.SentConfiguration;

/** The state that the settings helpers share. */
public class SharedState {
    public final ConcurrentLinkedQueue<SentConfiguration> queue = new ConcurrentLinkedQueue<>();
    public ChangeListener listener;
}
