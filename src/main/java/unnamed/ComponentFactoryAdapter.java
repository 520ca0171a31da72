/*
 * ComponentFactory whose create call goes, by kind, to one of two static builders. Each builder
 * gets the stored name, the stored source and the container passed in.
 */
package unnamed;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.tracing.ComponentMonitor;

public final class ComponentFactoryAdapter implements ComponentFactory {
    public final int kind;
    public final String name;
    /**
     * The type of source depends on kind: a Component for kind 0 and a
     * LibraryVersionComponent.VersionExtractor otherwise. A mismatch throws ClassCastException in
     * create.
     */
    public final Object source;

    public ComponentFactoryAdapter(Object source, int kind, String name) {
        this.kind = kind;
        this.name = name;
        this.source = source;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (this.kind) {
            case 0:
                Component component = (Component) this.source;
                return ComponentMonitor.a(this.name, component, componentContainer);
            // Every kind other than 0 takes this branch, including negative and unknown kinds.
            default:
                LibraryVersionComponent.VersionExtractor versionExtractor = (LibraryVersionComponent.VersionExtractor) this.source;
                return LibraryVersionComponent.a(this.name, versionExtractor, componentContainer);
        }
    }
}
