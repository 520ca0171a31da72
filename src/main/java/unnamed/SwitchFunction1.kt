/*
 * Dispatches one value by kind. Kinds 1 to 19 each cast it to the type that one helper takes and
 * return that helper's result, and kind 0 only checks the cast. A value of the wrong type throws
 * at the cast, and any other kind falls through to pair concatenation.
 */
package unnamed

import android.content.res.Resources
import androidx.activity.SystemBarStyle
import androidx.lifecycle.viewmodel.CreationExtrasKt
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.serialization.SavedStateConfigurationKt
import androidx.savedstate.serialization.SavedStateConfiguration_androidKt
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.time.InstantKt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.debug.internal.DebugProbesImpl
import kotlinx.serialization.SerializersCacheKt
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorsKt

/** One-argument function whose behaviour is selected by [kind]. */
class SwitchFunction1(@JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(element: Any?): Any? {
        return when (kind) {
            0 -> {
                // Kind 0 only checks that the value is a List, then returns Unit and discards it.
                element as List<*>
                Unit
            }
            1 -> CoroutineDispatcher.Key.a(element as CoroutineContext.Element)
            2 -> CreationExtrasKt.a(element as MutableCreationExtras)
            3 -> DebugProbesImpl.b(element as DebugProbesImpl.CoroutineOwner)
            4 -> ExecutorCoroutineDispatcher.Key.a(element as CoroutineContext.Element)
            // Kinds 5 through 10 all take a Char, so any other value, including a one-letter
            // String, fails the cast.
            5 -> InstantKt.b(element as Char)
            6 -> InstantKt.e(element as Char)
            7 -> InstantKt.c(element as Char)
            8 -> InstantKt.a(element as Char)
            9 -> InstantKt.f(element as Char)
            10 -> InstantKt.d(element as Char)
            11 -> SavedStateConfigurationKt.a(element as List<*>)
            12 -> SavedStateConfiguration_androidKt.a(element as List<*>)
            13 -> SerialDescriptorsKt.a(element as ClassSerialDescriptorBuilder)
            14 -> SerialDescriptorsKt.b(element as ClassSerialDescriptorBuilder)
            15 -> SerializersCacheKt.a(element as KClass<*>)
            16 -> SerializersCacheKt.b(element as KClass<*>)
            // Kinds 17 to 19 each need a Resources value.
            17 -> SystemBarStyle.Companion.c(element as Resources)
            18 -> SystemBarStyle.Companion.b(element as Resources)
            19 -> SystemBarStyle.Companion.a(element as Resources)
            else -> {
                // Any kind outside 0 to 19, including negative ones, expects a Pair.
                val pair = element as Pair<*, *>
                // Both parts become strings joined with nothing between them: Pair("a", 1) gives
                // "a1", and a null part becomes "null", so Pair(null, 2) gives "null2".
                val first = pair.first
                val second = pair.second
                "" + first + second
            }
        }
    }
}
