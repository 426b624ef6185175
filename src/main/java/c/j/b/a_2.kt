@file:JvmName("a_2")

package c.j.b

@JvmField
val a: Array<Any?> = arrayOfNulls<Any>(0);

fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) return result
                    // The collection holds more elements than it reported: grow by about half
                    val capacity = (3 * i + 1) ushr 1
                    // Grows to the larger of the new capacity and i; if 3 * i overflowed, the cap
                    // is Int.MAX_VALUE - 2 unless i already reached it. From 10 elements the next
                    // size is 15.
                    result = result.copyOf(if (capacity > i) capacity else if (i < 2147483645) 2147483645 else throw OutOfMemoryError())
                } else if (!iterator.hasNext()) {
                    // Fewer elements than reported were returned, so the result is trimmed to the
                    // count actually read.
                    return result.copyOf(i)
                }
            }
        }
    }
    // Empty or immediately exhausted collections share one zero-length array.
    return a
}

fun a(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    // A null target array is rejected before the collection is read.
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // The caller's array is reused only if it fits the reported size; otherwise a new
            // array of the same component type is made.
            var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var i = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) return result
                    // The collection holds more elements than it reported: grow by about half
                    val capacity = (3 * i + 1) ushr 1
                    result = result.copyOf(if (capacity > i) capacity else if (i < 2147483645) 2147483645 else throw OutOfMemoryError())
                } else if (!iterator.hasNext()) {
                    // When the caller's array had room, a null marks the end of the copied
                    // elements instead of trimming the array.
                    if (result === array) {
                        result[i] = null
                        return result
                    } else {
                        return result.copyOf(i)
                    }
                }
            }
        }
        // The collection reported elements but yielded none, so this is handled like an empty
        // collection.
        if (array.isNotEmpty()) {
            array[0] = null
        }
    }
    return array
}
