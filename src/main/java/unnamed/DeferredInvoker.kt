/*
 * Bundles a kind tag, two objects and an int index into a no-argument function. Each public
 * constructor fixes the kind from its argument types: 0 for the EnumDescriptor helper, 1 for
 * passing the index and an ErrorCode to connection.w.v, and 2 for the Regex helper.
 */
package unnamed

import java.io.IOException
import kotlinx.serialization.internal.EnumDescriptor
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import kotlin.text.Regex

/**
 * The constructor is private, so kind can only be 0, 1 or 2 as set below; any other value would
 * fall into the Regex branch.
 */
class DeferredInvoker private constructor(
    val kind: Int,
    val first: Any,
    val second: Any,
    val index: Int,
) : () -> Any? {

    constructor(index: Int, first: String, second: EnumDescriptor) : this(0, first, second, index)

    constructor(first: Regex, second: CharSequence, index: Int) : this(2, first, second, index)

    constructor(first: Http2Connection, index: Int, second: ErrorCode) : this(1, first, second, index)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> EnumDescriptor.e(index, first as String, second as EnumDescriptor)
            1 -> {
                val connection = first as Http2Connection
                val code = second as ErrorCode
                try {
                    // An IOException from this call goes to connection.p with PROTOCOL_ERROR as
                    // both codes, and the branch returns Unit either way.
                    connection.w.v(index, code)
                } catch (e: IOException) {
                    connection.p(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
                }
                Unit
            }

            else -> Regex.a(first as Regex, second as CharSequence, index)
        }
    }
}
