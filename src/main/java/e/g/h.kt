@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package e.g

import kotlin.collections.ArrayAsCollection as a_2
import kotlin.collections.EmptyList

open class h : g_2() {

    /**
     * For no elements, b returns the shared empty list rather than wrapping an array, and a starts
     * a fresh ArrayList.
     */
    companion object {

        /**
         * Returns an empty read-only list.
         */
        @JvmStatic
        fun <T> a(): List<T> = EmptyList

        /**
         * Returns a new read-only list of given elements.
         */
        @JvmStatic
        fun <T> b(vararg elements: T): List<T> = if (elements.size > 0) d_2.a(elements) else a()

        /**
         * Returns a new [ArrayList] with the specified [elements].
         */
        @JvmStatic
        fun <T> a(vararg elements: T): ArrayList<T> = if (elements.size == 0) ArrayList() else ArrayList(a_2(elements, true))

        /**
         * Throws an [ArithmeticException] reporting an index overflow.
         */
        @JvmStatic
        fun b() {
            // This always throws, but callers see a Unit return.
            throw ArithmeticException("Index overflow has happened.")
        }
    }
}
