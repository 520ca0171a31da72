/*
 * Three-argument Kotlin function that binds a BufferedChannel, a SelectInstance and a state
 * object, then forwards each call to the static BufferedChannel.a along with the three call
 * arguments.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.selects.SelectInstance;

public final class ChannelSelectClause implements Function3 {
    public final Object state;
    public final BufferedChannel channel;
    public final SelectInstance select;

    public ChannelSelectClause(BufferedChannel bufferedChannel, SelectInstance selectInstance, Object state) {
        this.state = state;
        this.channel = bufferedChannel;
        this.select = selectInstance;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object error, Object value, Object context) {
        // The arguments arrive untyped. The first must be a Throwable or null and the third a
        // CoroutineContext, or the casts throw ClassCastException.
        return BufferedChannel.a(this.state, this.channel, this.select, (Throwable) error, value, (CoroutineContext) context);
    }
}
