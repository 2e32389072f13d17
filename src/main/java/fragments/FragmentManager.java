package fragments;

import imagepicker.ChannelHelper;
import support.Owner;

/** A manager of fragments; a nested one has the fragment it belongs to as parent. */
public class FragmentManager {
    public final Owner host;
    public final Fragment parent;
    public final ChannelHelper lifecycleDispatcher = new ChannelHelper(this);

    public FragmentManager(Owner host, Fragment parent) {
        this.host = host;
        this.parent = parent;
    }
}
