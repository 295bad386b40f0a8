/*
 * a wraps a single element in an immutable one-element set using Collections.singleton.
 */
package kotlin.p

import java.util.Collections

open class g0 {

    companion object {
        @JvmStatic
        fun <T> a(element: T): Set<T> = Collections.singleton(element)
    }
}
