package e.g

open class d_2 : c_2() {

    companion object {

        /**
         * Returns a [List] that wraps the original array.
         */
        @JvmStatic
        fun <T> a(array: Array<out T>): List<T> {
            // Changes made through the list show up in the array, and the list size is fixed.
            return array.asList()
        }
    }
}
