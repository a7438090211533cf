package app.collections

import java.util.Arrays

private val EMPTY = arrayOfNulls<Any>(0)

/** Returns an array containing all the elements of this [Collection]. */
public fun <T> Collection<T>.toArray(): Array<Any?> {
    val size = this.size
    if (size == 0) return EMPTY
    val iterator = iterator()
    // The reported size can be non-zero while the iterator yields nothing; both cases return the
    // shared empty array.
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by about half: i = 10 gives (31 ushr 1) = 15. ushr keeps an overflowed product
            // non-negative.
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else {
            // The iterator ran out before the reported size, so the array is trimmed to the i
            // elements written.
            if (!iterator.hasNext()) return Arrays.copyOf(result, i)
        }
    }
}

/**
 * Copies the elements of this [Collection] into [array], or into a new array of the same
 * component type when [array] is too small.
 */
@Suppress("UNCHECKED_CAST")
fun <T, A : T> Collection<T>.toArray(array: Array<A>): Array<A> {
    val size = this.size
    if (size == 0) return array.apply { if (this.isNotEmpty()) this[0] = null as A }
    val iterator = iterator()
    if (!iterator.hasNext()) return array.apply { if (this.isNotEmpty()) this[0] = null as A }
    val target = array as Array<Any?>
    var result = if (size <= target.size) {
        target
    } else {
        // A larger array keeps the component type of the passed one, so callers get their element
        // type back.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result as Array<A>
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            if (result === target) {
                // mark the end of the copied elements in the caller's array
                result[i] = null
                return array
            }
            return Arrays.copyOf(result, i) as Array<A>
        }
    }
}
