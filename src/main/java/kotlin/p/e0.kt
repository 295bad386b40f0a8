/*
 * Reads elements from the delegate list at the index returned by q.j and reports the delegate's
 * size from d.
 */
package kotlin.p

private open class e0<T>(delegate: List<T>) : b_2<T>() {
    private val f = delegate

    override fun get(i: Int): T {
        return f[q.j(this, i)]
    }

    override fun d(): Int {
        return f.size
    }
}
