/*
 * a wraps a single element in an immutable one-element list using Collections.singletonList.
 */
package kotlin.p

import java.util.Collections

internal open class j_2 {

    companion object {
        @JvmStatic
        fun <T> a(element: T): List<T> = Collections.singletonList(element)
    }
}
