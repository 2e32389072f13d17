package fragments;

/** A fragment and the manager it was added to. */
public class Fragment {
    private final FragmentManager fragmentManager;

    public Fragment(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentManager getParentFragmentManager() {
        return fragmentManager;
    }
}
