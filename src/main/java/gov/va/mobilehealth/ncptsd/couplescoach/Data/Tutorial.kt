package gov.va.mobilehealth.ncptsd.couplescoach.Data

import java.io.Serializable

/**
 * Tutorial page.
 *
 * @param title The title of this tutorial
 * @param text The text of this tutorial
 * @param image The image name for this tutorial
 * @param bg The background of this tutorial
 */
class Tutorial(
   val title: String?,
   val text: String?,
   val image: String?,
   val bg: String?
) : Serializable {
   /**
    * Tutorials are equal only when title, text, image and bg all match, with two nulls counting as
    * a match.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as Tutorial

      if (title != other.title) return false
      if (text != other.text) return false
      if (image != other.image) return false
      if (bg != other.bg) return false

      return true
   }

   /**
    * Hashes the same four fields that equals compares, so equal tutorials hash alike. A null field
    * adds 0, so a tutorial with every field null hashes to 0.
    */
   override fun hashCode(): Int {
      var result = title?.hashCode() ?: 0
      result = 31 * result + (text?.hashCode() ?: 0)
      result = 31 * result + (image?.hashCode() ?: 0)
      result = 31 * result + (bg?.hashCode() ?: 0)
      return result
   }

   override fun toString(): String {
      return "Tutorial(title=$title, text=$text, image=$image, bg=$bg)"
   }
}
