/*
 * Static entry points for back-stack events on a FragmentManager.OnBackStackChangedListener:
 * cancel; start and commit, which take a fragment and a pop flag; and progress, which takes a
 * BackEventCompat. Every body is empty, so each call returns at once.
 */
package unnamed;

import androidx.activity.BackEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BackStackListenerHooks {
    public static void notifyBackStackCancelled(FragmentManager.OnBackStackChangedListener listener) {
    }

    public static void notifyBackStackStarted(FragmentManager.OnBackStackChangedListener listener, Fragment f, boolean pop) {
    }

    public static void notifyBackStackProgressed(FragmentManager.OnBackStackChangedListener listener, BackEventCompat backEvent) {
    }

    public static void notifyBackStackCommitted(FragmentManager.OnBackStackChangedListener listener, Fragment f, boolean pop) {
    }
}
