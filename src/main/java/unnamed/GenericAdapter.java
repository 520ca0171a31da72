/*
 * Combines a Gson object constructor switched by kind, a component registrar processor and a
 * Crashlytics report transformer. It also holds static helpers that convert desugared Instants for
 * custom audience builders, cast objects to platform types and return fixed constants. Only
 * construct reads kind; apply and processRegistrar behave the same on every instance.
 */
package unnamed;

import android.adservices.customaudience.CustomAudience;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.ContentInfo;
import android.view.contentcapture.ContentCaptureSession;

import com.google.android.datatransport.Transformer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import j$.time.Instant;
import j$.time.TimeConversions;

import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

public final class GenericAdapter implements ComponentRegistrarProcessor, ObjectConstructor, Transformer {
    public final int kind;

    public GenericAdapter(int kind) {
        this.kind = kind;
    }

    /**
     * TimeConversions.convert turns the desugared j$.time.Instant into the platform Instant the
     * builder takes. The setter's return value is passed back so calls can chain.
     */
    public static CustomAudience.Builder applyActivationTime(CustomAudience.Builder builder, Instant instant) {
        return builder.setActivationTime(TimeConversions.convert(instant));
    }

    /**
     * Same conversion as applyActivationTime, applied to the expiration time instead.
     */
    public static CustomAudience.Builder applyExpirationTime(CustomAudience.Builder builder, Instant instant) {
        return builder.setExpirationTime(TimeConversions.convert(instant));
    }

    public static ColorSpace.Named srgbColorSpace() {
        return ColorSpace.Named.SRGB;
    }

    /**
     * These cast helpers throw ClassCastException on an object of the wrong type, while null
     * passes through.
     */
    public static ContentInfo asContentInfo(Object value) {
        return (ContentInfo) value;
    }

    public static ContentCaptureSession asContentCaptureSession(Object value) {
        return (ContentCaptureSession) value;
    }

    public static LinkOption noFollowLinks() {
        return LinkOption.NOFOLLOW_LINKS;
    }

    public static Path asPath(Object value) {
        return (Path) value;
    }

    public static CompletionException asCompletionException(Object value) {
        return (CompletionException) value;
    }

    /**
     * Changes the given options in place and returns nothing.
     */
    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Returns false for null, since instanceof rejects null.
     */
    public static boolean isCompletionException(Object value) {
        return value instanceof CompletionException;
    }

    @Override
    public Object apply(Object report) {
        return DataTransportCrashlyticsReportSender.a((CrashlyticsReport) report);
    }

    @Override
    public Object construct() {
        // Kinds 5 to 12 each map to their own ConstructorConstructor factory. Every other kind,
        // including 0 to 4 and negatives, falls through to t.
        switch (this.kind) {
            case 5:
                return ConstructorConstructor.p();
            case 6:
                return ConstructorConstructor.c();
            case 7:
                return ConstructorConstructor.j();
            case 8:
                return ConstructorConstructor.a();
            case 9:
                return ConstructorConstructor.h();
            case 10:
                return ConstructorConstructor.b();
            case 11:
                return ConstructorConstructor.l();
            case 12:
                return ConstructorConstructor.r();
            default:
                return ConstructorConstructor.t();
        }
    }

    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        // Returns the registrar's component list as is, with no filtering.
        return componentRegistrar.getComponents();
    }
}
