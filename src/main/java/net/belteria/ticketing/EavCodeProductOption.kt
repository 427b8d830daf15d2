package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for EAV Code
 * @property optionKey String. Defaults to the literal "EavCode"
 * @property optionSubType String. Defaults to  ""
 * @property initialData String?. Defaults to null
 * @property isFixed Boolean. Defaults to False
 * @property isVisible Boolean. Defaults to true
 * @property isOptional Boolean. Defaults to False
 * @property actualData String?. Defaults to null
 */
@Serializable
data class EavCodeProductOption(
 override val optionKey: String = key,
 override val optionSubType: String = "",
 override val initialData: String? = null,
 override val isFixed: Boolean = false,
 override val isVisible: Boolean = true,
 override val isOptional: Boolean = false,
 override var actualData: String? = null) : ProductOption<String>() {

 /**
  * The default optionKey reads this constant, so changing it changes the key of every instance
  * built without one.
  */
 companion object {
  const val key = "EavCode"
 }

 /**
  * Valid only once actualData is set; initialData plays no part, so a default taken from it alone
  * fails this check. An empty string still passes, since only null is rejected.
  */
 override fun validate() = actualData != null
}
