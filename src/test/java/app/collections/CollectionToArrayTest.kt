/*
 * Checks two app.collections extensions on a three-element list: toArray returns a new array, even
 * for an empty list, and toArrayInto fills the given array when it is long enough and otherwise
 * makes a new array with the same component type.
 */
package app.collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import app.collections.toArray as copyToArray

class CollectionToArrayTest {
    private val letters: Collection<String> = listOf("a", "b", "c")

    @Test
    fun `toArray copies the elements into a new array`() {
        assertArrayEquals(arrayOf("a", "b", "c"), letters.copyToArray())
        assertEquals(0, emptyList<String>().copyToArray().size)
    }

    @Test
    fun `toArrayInto fills the given array when it has room and makes a new one when it hasn't`() {
        val roomy = arrayOf<Any?>("x", "x", "x", "x", "x")
        assertSame(roomy, letters.toArrayInto(roomy))
        // The array has 5 slots for 3 elements, so index 3 becomes null to mark the end and index
        // 4 keeps its "x".
        assertArrayEquals(arrayOf("a", "b", "c", null, "x"), roomy)

        val exact = arrayOfNulls<Any?>(3)
        assertSame(exact, letters.toArrayInto(exact))
        assertArrayEquals(arrayOf("a", "b", "c"), exact)

        @Suppress("UNCHECKED_CAST")
        val small = arrayOf("x") as Array<Any?>
        val copied = letters.toArrayInto(small)
        assertNotSame(small, copied)
        assertArrayEquals(arrayOf("a", "b", "c"), copied)
        // The array passed in was really a String array, and the new one keeps String as its
        // component type.
        assertEquals(String::class.java, copied.javaClass.componentType)
    }
}
