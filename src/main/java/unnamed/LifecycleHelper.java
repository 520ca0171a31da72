/*
 * Single static accessor that returns the Lifecycle of a LifecycleRegistryOwner unchanged.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public abstract class LifecycleHelper {
    public static Lifecycle getLifecycle(LifecycleRegistryOwner entry) {
        Lifecycle lifecycle = entry.getLifecycle();
        return lifecycle;
    }
}
