/*
 * Checks the lifecycle dispatcher owned by a nested fragment manager. Every fragment lifecycle
 * event, from pre-attach through detach, must be accepted in order without throwing. A null
 * fragment or view must be rejected with a NullPointerException that names the argument.
 */
package imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fragments.Fragment;
import fragments.FragmentManager;
import support.Owner;

@RunWith(RobolectricTestRunner.class)
public class FragmentDispatchTest {

    @Test
    public void dispatchesThroughNestedManagersAndRefusesNullArguments() {
        Owner host = new Owner(RuntimeEnvironment.getApplication());
        FragmentManager top = new FragmentManager(host, null);
        // The nested manager's parent is a fragment held by the top manager, which forms a
        // two-level chain.
        FragmentManager nested = new FragmentManager(host, new Fragment(top));
        Fragment f = new Fragment(nested);
        View v = new View(host.context);
        ChannelHelper dispatcher = nested.lifecycleDispatcher;

        // The calls follow lifecycle order with false as the flag each time; the test checks only
        // that nothing throws.
        dispatcher.dispatchOnFragmentPreAttached(f, false);
        dispatcher.dispatchOnFragmentAttached(f, false);
        dispatcher.dispatchOnFragmentPreCreated(f, false);
        dispatcher.dispatchOnFragmentCreated(f, false);
        dispatcher.dispatchOnFragmentActivityCreated(f, false);
        dispatcher.dispatchOnFragmentViewCreated(f, v, false);
        dispatcher.dispatchOnFragmentStarted(f, false);
        dispatcher.dispatchOnFragmentResumed(f, false);
        dispatcher.dispatchOnFragmentPaused(f, false);
        dispatcher.dispatchOnFragmentSaveInstanceState(f, new Bundle(), false);
        dispatcher.dispatchOnFragmentStopped(f, false);
        dispatcher.dispatchOnFragmentViewDestroyed(f, false);
        dispatcher.dispatchOnFragmentDestroyed(f, false);
        dispatcher.dispatchOnFragmentDetached(f, false);

        // The expected text matches the "name must not be null" format from Checks.checkNotNull,
        // using the parameter names f and v.
        assertEquals("f must not be null",
            assertThrows(NullPointerException.class, () -> dispatcher.dispatchOnFragmentAttached(null, false)).getMessage());
        assertEquals("v must not be null",
            assertThrows(NullPointerException.class, () -> dispatcher.dispatchOnFragmentViewCreated(f, null, false)).getMessage());
    }
}
