/*
 * Static helpers that read components from a Firebase ComponentContainer, wrapping a Class in
 * Qualified.unqualified where needed and returning the component, a Deferred, a Provider or a set.
 */
package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

public abstract class ComponentAccessors {
    public static Object getOptional(ComponentContainer container, Qualified qualified) {
        Provider provider = container.getProvider(qualified);
        // A missing provider yields null instead of an exception, which makes this the optional
        // lookup. Otherwise the provider's current value is returned.
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    public static Object getComponent(ComponentContainer container, Class type) {
        return container.get(Qualified.unqualified(type));
    }

    public static Deferred getDeferred(ComponentContainer container, Class type) {
        return container.getDeferred(Qualified.unqualified(type));
    }

    public static Provider getProvider(ComponentContainer container, Class type) {
        return container.getProvider(Qualified.unqualified(type));
    }

    public static Set getSet(ComponentContainer container, Qualified qualified) {
        // Reads the set through its provider at call time, whereas getSetOf asks the container for
        // the set directly.
        return (Set) container.setOfProvider(qualified).get();
    }

    public static Set getSetOf(ComponentContainer container, Class type) {
        return container.setOf(Qualified.unqualified(type));
    }

    public static Provider getSetProvider(ComponentContainer container, Class type) {
        // Returns the provider itself, so the caller can fetch the set later and more than once.
        return container.setOfProvider(Qualified.unqualified(type));
    }
}
