/*
 * Orders UserProgress items by title with String.compareTo, giving case-sensitive character order;
 * a null title throws NullPointerException.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_missions

import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProgress

import java.util.Comparator

class NameSortFirst :Comparator<UserProgress>{
    override fun compare(o1: UserProgress, o2: UserProgress): Int {
        val input1 = o1.title!!
        val input2 = o2.title!!
        return input1.compareTo(input2)

    }
}
