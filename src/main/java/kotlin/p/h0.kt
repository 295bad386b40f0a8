/*
 * b returns w.e. c picks the result by the set's size: an empty input gives f0.b(), one element is
 * rebuilt through g0.a, and larger sets are returned unchanged.
 */
package kotlin.p

public open class h0 : g0() {

    companion object {
        @JvmStatic
        fun <T> b(): Set<T> {
            return w.e
        }

        @JvmStatic
        fun <T> c(set: Set<T>): Set<T> {
            // For example, a set holding only "x" comes back as g0.a("x"), while a set of three
            // elements is the same object that was passed in.
            return when (set.size) {
                0 -> f0.b()
                1 -> g0.a(set.iterator().next())
                else -> set
            }
        }
    }
}
