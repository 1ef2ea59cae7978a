package e.g

import java.util.Arrays
import java.util.Collections

open class g_2 {

    /**
     * Reuse needs the exact Object[] class, so a String[] is always copied and later writes of
     * other types cannot throw ArrayStoreException.
     */
    companion object {

        /**
         * Returns an immutable list containing only the specified object [element].
         */
        @JvmStatic
        fun <T> a(element: T): List<T> = Collections.singletonList(element)

        /**
         * Returns [array] itself when [canReuse] is set and it already is an `Object[]`,
         * otherwise a copy of it typed as `Object[]`.
         */
        @JvmStatic
        fun <T> a(array: Array<out T>, canReuse: Boolean): Array<out Any?> =
            if (canReuse && array.javaClass == Array<Any?>::class.java) array
            else Arrays.copyOf(array, array.size, Array<Any?>::class.java)
    }
}
