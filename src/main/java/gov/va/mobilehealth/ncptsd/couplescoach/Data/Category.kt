/*
 * Serializable id and name pair; without equals, instances compare by identity.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

class Category (
     val id: String,
     val name: String
) : Serializable
