package support;

import android.content.Context;

/** The owner of shared state and the host of fragment managers. */
public class Owner {
    public final Context context;

    public Owner(Context context) {
        this.context = context;
    }
}
