/*
 * Static helpers on arrays: a passes the array to h_2.a, b copies a range with System.arraycopy
 * into the destination and returns it, and d sorts the array in place with a comparator.
 */
package kotlin.p

import java.util.Arrays
import java.util.Comparator

public open class f_2 : e_2() {

    companion object {
        @JvmStatic
        fun <T> a(array: Array<out T>): List<T> = h_2.a(array)

        @JvmStatic
        fun <T> b(
            array: Array<out T>,
            destination: Array<T>,
            destinationOffset: Int = 0,
            startIndex: Int = 0,
            endIndex: Int = array.size
        ): Array<T> {
            // Copies endIndex - startIndex elements. For example, startIndex 2 and endIndex 5 copy
            // three elements to destination positions destinationOffset through destinationOffset
            // + 2.
            System.arraycopy(array, startIndex, destination, destinationOffset, endIndex - startIndex)
            return destination
        }

        @JvmStatic
        fun <T> d(array: Array<T>, comparator: Comparator<in T>) {
            // sorting is only needed when there is more than one element
            if (array.size > 1) {
                // Arrays.sort on an object array is stable, so elements the comparator treats as
                // equal keep their relative order.
                Arrays.sort(array, comparator)
            }
        }
    }
}
