/*
 * JSON ValueEncoder that sends a String value to JsonDataEncoderBuilder.c when kind is 0 and a
 * Boolean value to JsonDataEncoderBuilder.a otherwise, passing the ValueEncoderContext in both
 * cases.
 */
package unnamed;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

public final class JsonValueEncoder implements ValueEncoder {
    public final int kind;

    public JsonValueEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void encode(Object value, Object context) {
        switch (this.kind) {
            case 0:
                JsonDataEncoderBuilder.c((String) value, (ValueEncoderContext) context);
                return;
            default:
                // A value of the wrong type for the kind throws ClassCastException before any
                // encoding happens.
                JsonDataEncoderBuilder.a((Boolean) value, (ValueEncoderContext) context);
                return;
        }
    }
}
