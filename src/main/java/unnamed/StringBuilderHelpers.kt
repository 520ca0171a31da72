/*
 * Collects small stateless static helpers: string concatenation and StringBuilder appends,
 * applying a function to one element of a char sequence or unsigned array, null-checked accessors,
 * a sine formula and an error-log wrapper. No helper calls another, so each can be used on its
 * own. @JvmStatic makes them plain static methods for Java callers.
 */
package unnamed

import com.lanviren.swkrylzj.util.LogUtils

import kotlin.UByte
import kotlin.UByteArray
import kotlin.UInt
import kotlin.UIntArray
import kotlin.ULong
import kotlin.ULongArray
import kotlin.UShort
import kotlin.UShortArray
import kotlin.jvm.internal.Intrinsics
import kotlin.sequences.Sequence

object StringBuilderHelpers {
    @JvmStatic
    fun logMessage(
        prefix: String,
        content: String?
    ) {
        LogUtils.e(prefix + content)
    }

    @JvmStatic
    fun sineOffset(
        phase: Double,
        scaleFactor: Double,
        baseOffset: Double
    ): Double {
        // Scales the sine and then shifts it, e.g. phase π/2, scale 3 and base 1 give 4.0.
        return Math.sin(phase) * scaleFactor + baseOffset
    }

    // Null checks reported under the caller's parameter names
    @JvmStatic
    fun lengthOf(
        sequence: CharSequence,
        sequenceName: String,
        transform: Function1<Char, *>,
        transformName: String
    ): Int {
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(transform, transformName)
        // transform is only null-checked, never invoked; the result is just the character count.
        return sequence.length
    }

    // Unsigned multiply on the raw long bits
    @JvmStatic
    fun multiplyUnsigned(
        a: Long,
        b: Long
    ): Long {
        // In two's complement the low 64 bits of a product are the same for signed and unsigned
        // operands, so plain * works. Overflow wraps silently, e.g. -1 * 2 gives -2, which read as
        // unsigned is 2^64 - 2.
        return a * b
    }

    @JvmStatic
    fun applyToChar(
        sequence: CharSequence,
        index: Int,
        transform: Function1<Char, *>
    ): Any? {
        // index must lie in 0 until length, or get throws IndexOutOfBoundsException; whatever
        // transform returns is passed back untyped.
        return transform.invoke(sequence.get(index))
    }

    @JvmStatic
    fun applyToByte(
        array: UByteArray,
        index: Int,
        transform: Function1<UByte, *>
    ): Any? {
        return transform.invoke(array.get(index))
    }

    @JvmStatic
    fun applyToInt(
        array: UIntArray,
        index: Int,
        transform: Function1<UInt, *>
    ): Any? {
        return transform.invoke(array.get(index))
    }

    @JvmStatic
    fun applyToLong(
        array: ULongArray,
        index: Int,
        transform: Function1<ULong, *>
    ): Any? {
        return transform.invoke(array.get(index))
    }

    @JvmStatic
    fun applyToShort(
        array: UShortArray,
        index: Int,
        transform: Function1<UShort, *>
    ): Any? {
        return transform.invoke(array.get(index))
    }

    // head only sets the builder's initial capacity
    @JvmStatic
    fun concatWithInts(
        head: Int,
        tail: Int,
        separator: String
    ): String {
        // So concatWithInts(5, 7, "-") returns "-7"; a negative head throws
        // NegativeArraySizeException.
        return StringBuilder(head).append(separator).append(tail).toString()
    }

    @JvmStatic
    fun concatIntSuffix(
        value: Int,
        prefix: String
    ): String {
        return prefix + value.toString()
    }

    @JvmStatic
    fun concatIntWrap(
        value: Int,
        prefix: String,
        suffix: String
    ): String {
        return prefix + value.toString() + suffix
    }

    @JvmStatic
    fun concatLongSuffix(
        value: Long,
        prefix: String
    ): String {
        return prefix + value.toString()
    }

    @JvmStatic
    fun concatTwo(
        prefix: String,
        value: String
    ): String {
        return prefix + value
    }

    @JvmStatic
    fun concatThree(
        p1: String,
        p2: String,
        p3: String
    ): String {
        return p1 + p2 + p3
    }

    @JvmStatic
    fun appendLongAndString(
        builder: StringBuilder,
        value: Long,
        str: String
    ): String {
        // Appends to the caller's builder, so the builder keeps the added text after the call
        // returns.
        return builder.append(value).append(str).toString()
    }

    @JvmStatic
    fun appendIntAndString(
        builder: StringBuilder,
        suffix: String,
        value: Int
    ): String {
        // value is appended before suffix despite the parameter order, e.g. an empty builder with
        // ("px", 12) gives "12px".
        return builder.append(value).append(suffix).toString()
    }

    @JvmStatic
    fun appendTwoStrings(
        builder: StringBuilder,
        s1: String,
        s2: String
    ): String {
        return builder.append(s1).append(s2).toString()
    }

    @JvmStatic
    fun buildMixedString(
        first: Int,
        prefix: String,
        second: Int,
        middle: String,
        suffix: String
    ): StringBuilder {
        // first follows prefix and second follows middle, e.g. (1, "a", 2, "b", "c") gives
        // "a1b2c".
        return StringBuilder(prefix).append(first).append(middle).append(second).append(suffix)
    }

    @JvmStatic
    fun newBuilderWith(
        initial: String,
        str: String
    ): StringBuilder {
        return StringBuilder().append(initial).append(str)
    }

    @JvmStatic
    fun buildThreeStrings(
        p1: String,
        p2: String,
        p3: String
    ): StringBuilder {
        return StringBuilder(p1).append(p2).append(p3)
    }

    // Null checks reported under the caller's parameter names
    @JvmStatic
    fun iteratorOf(
        sequence: Sequence<*>,
        sequenceName: String,
        transform: Function1<*, *>,
        transformName: String
    ): Iterator<*> {
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(transform, transformName)
        // transform is only null-checked; the sequence's own iterator is returned unchanged.
        return sequence.iterator()
    }
}
