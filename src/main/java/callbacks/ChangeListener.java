package callbacks;

import imagepicker.ChannelHelper;

/** The listener that a helper installs on the shared state. */
public final class ChangeListener {
    public final ChannelHelper helper;

    public ChangeListener(ChannelHelper helper) {
        this.helper = helper;
    }
}
