/*
 * Packs two objects and an integer kind into one no-argument function, so a single class can stand
 * in for several callbacks. Kinds 0 and 4, and any other kind not listed, forward a string and a
 * serializer to static helpers of the kotlinx.serialization enum, object and sealed-class
 * serializers. Kinds 1 to 3 run steps of an OkHttp HTTP/2 connection. Kind 2 combines newly
 * received peer settings with the stored ones and builds a kind-3 instance that later reads the
 * result through a shared Ref. It then adjusts the counters of open streams outside the connection
 * lock.
 */
package unnamed

import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.ObjectSerializer
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Stream
import okhttp3.internal.http2.Settings
import okhttp3.internal.platform.Platform

class DeferredAction(
    val first: Any,
    val second: Any,
    val kind: Int,
) : () -> Any? {
    /**
     * Takes the string before the serializer but stores the serializer in first, which matches the
     * casts in kinds 0 and 4 and in the fallback branch.
     */
    constructor(second: String, first: KSerializer<*>, kind: Int) : this(
        first,
        second,
        kind
    )

    override fun invoke(): Any? {
        return when (kind) {
            0 -> EnumSerializer.a(first as EnumSerializer<*>, second as String)
            1 -> {
                val connection = first as Http2Connection
                val stream = second as Http2Stream
                try {
                    // If this call throws an IOException, stream.d is called with PROTOCOL_ERROR
                    // and that exception; a second IOException from stream.d is ignored, so the
                    // branch still returns Unit.
                    connection.a.c(stream)
                } catch (e: IOException) {
                    Platform.a.javaClass
                    try {
                        stream.d(ErrorCode.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
                Unit
            }
            2 -> {
                val reader = first as Http2Connection.ReaderRunnable
                val newPeerSettings = second as Settings
                val ref = Ref.ObjectRef<Settings>()
                val c = reader.`this$0`
                var delta = 0L
                var streams: Array<Http2Stream>? = null
                // The lock on c.w is taken before the lock on the connection c, which is the
                // connection that owns this reader; c.w.p runs after the inner lock is released
                // but still under c.w.
                synchronized(c.w) {
                    synchronized(c) {
                        val previousPeerSettings = c.r
                        // A fresh Settings is filled first from the previous settings and then
                        // from the new ones, and the same object becomes both ref.element and c.r.
                        val oldPeerSettings = Settings()
                        oldPeerSettings.b(previousPeerSettings)
                        oldPeerSettings.b(newPeerSettings)
                        ref.element = oldPeerSettings
                        // For example, if a() gives 65535 on the old settings and 1048576 on the
                        // combined ones, delta is 983041.
                        delta = oldPeerSettings.a().toLong() - previousPeerSettings.a()
                        // The streams are copied only when delta is nonzero and c.b has entries,
                        // so the loop below works on a snapshot taken under the lock.
                        if (delta != 0L && c.b.isNotEmpty()) streams = c.b.values.toTypedArray()
                        c.r = ref.element
                        // The kind-3 instance built here reads ref.element when it runs, so it
                        // sees the combined settings assigned just above.
                        TaskQueue.c(c.j, c.c + " onSettings", DeferredAction(c, ref, 3))
                    }
                    try {
                        c.w.p(ref.element)
                    } catch (e: IOException) {
                        c.p(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
                    }
                }
                // Apply the window size change to every open stream and wake waiting writers
                val streamsToNotify = streams
                if (streamsToNotify != null) {
                    for (stream in streamsToNotify) {
                        // Each stream is locked on its own. A negative delta lowers e without
                        // waking any threads, and a zero delta never gets here because the
                        // snapshot stays null.
                        synchronized(stream) {
                            stream.e += delta
                            if (delta > 0L) {
                                (stream as java.lang.Object).notifyAll()
                            }
                        }
                    }
                }
                Unit
            }
            3 -> {
                val connection = first as Http2Connection
                val ref = second as Ref.ObjectRef<*>
                // Unwraps the Ref filled in kind 2 and passes the connection and those combined
                // settings to connection.a.a.
                connection.a.a(connection, ref.element as Settings)
                Unit
            }
            4 -> ObjectSerializer.b(second as String, first as ObjectSerializer<*>)
            else -> SealedClassSerializer.c(second as String, first as SealedClassSerializer<*>)
        }
    }
}
