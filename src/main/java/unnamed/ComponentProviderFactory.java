/*
 * Provider whose get call runs one of two static lookups chosen by kind. Kind 0 passes the source
 * as a String to ComponentDiscovery.a; any other kind passes it as a FirebaseApp to
 * FirebaseInstallations.e.
 */
package unnamed;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentDiscovery;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallations;

public final class ComponentProviderFactory implements Provider {
    public final int kind;
    public final Object source;

    public ComponentProviderFactory(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override 
    public final Object get() {
        // Nothing is cached, so each get call repeats the lookup.
        switch (this.kind) {
            case 0:
                return ComponentDiscovery.a((String) this.source);
            default:
                return FirebaseInstallations.e((FirebaseApp) this.source);
        }
    }
}
