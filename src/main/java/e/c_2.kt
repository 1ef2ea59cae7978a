@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package e

import kotlin.LazyThreadSafetyMode
import kotlin.SafePublicationLazyImpl
import kotlin.SynchronizedLazyImpl
import kotlin.UnsafeLazyImpl

open class c_2 {

    /**
     * SYNCHRONIZED runs the initializer once under a lock; PUBLICATION may run it on several
     * threads but keeps the first result; NONE needs single-thread access.
     */
    companion object {

        /**
         * Creates a synchronized [Lazy] that uses the initialization function [initializer].
         */
        @JvmStatic
        fun <T> a(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)


        /**
         * Creates a new instance of the [Lazy] that uses the specified initialization function [initializer]
         * and the thread-safety mode [mode].
         */
        @JvmStatic
        fun <T> a(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
            when (mode) {
                LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
                LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
                LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
            }
    }
}
