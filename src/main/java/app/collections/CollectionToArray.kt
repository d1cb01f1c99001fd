package app.collections

/**
 * Shared zero-length result; every empty collection gets this same instance.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any?>(0)

fun Collection<*>.toArray(): Array<Any?> {
    val size = this.size
    if (size == 0) return EMPTY_ARRAY
    val it = iterator()
    // Reporting a size but yielding nothing still gives the shared empty array.
    if (!it.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // check if there are more elements expecting them to be concurrently added
            if (!it.hasNext()) return result
            // Grows by about half: i = 10 gives 31 ushr 1 = 15.
            var newSize = ((i * 3) + 1).ushr(1)
            if (newSize <= i) {
                // growth overflowed: use the largest possible array size
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) return result.copyOf(i)
    }
}

fun Collection<*>.toArrayInto(array: Array<Any?>): Array<Any?> {
    val size = this.size
    if (size == 0) {
        // A null right after the copied elements marks where they end in the caller's array.
        if (array.size > 0) array[0] = null
        return array
    }
    val it = iterator()
    if (!it.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    // Copy the reference to array (in case of re-allocation during iterator traversal)
    var destination = array
    var i = 0

    if (size <= destination.size) {
        // Fill existing array
        while (true) {
            destination[i++] = it.next()
            if (i >= destination.size) {
                // check if there are more elements expecting them to be concurrently added
                if (!it.hasNext()) return destination
                var newSize = ((i * 3) + 1).ushr(1)
                if (newSize <= i) {
                    // growth overflowed: use the largest possible array size
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newSize = Int.MAX_VALUE - 2
                }
                destination = destination.copyOf(newSize)
            } else if (!it.hasNext()) {
                // we filled only the prefix of array.
                if (destination === array) {
                    // just null the next element after prefix (if any space left)
                    destination[i] = null
                    return destination
                }
                else {
                    return destination.copyOf(i)
                }
            }
        }
    } else {
        // need to create new array of the same runtime type
        @Suppress("UNCHECKED_CAST")
        destination = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        while (true) {
            destination[i++] = it.next()
            if (i >= destination.size) {
                // check if there are more elements expecting them to be concurrently added
                if (!it.hasNext()) return destination
                var newSize = ((i * 3) + 1).ushr(1)
                if (newSize <= i) {
                    // growth overflowed: use the largest possible array size
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newSize = Int.MAX_VALUE - 2
                }
                destination = destination.copyOf(newSize)
            } else if (!it.hasNext()) return destination.copyOf(i)
        }
    }
}
