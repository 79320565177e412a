/*
 * Represents a module parsed by Gson from short JSON keys, and works out its display name, sort
 * position and menu icon from the id, with fixed values for three built-in modules.
 */
package com.telmevio.maroonnova.model

import com.telmevio.maroonnova.R
import com.google.gson.annotations.SerializedName

class SportInvModule(@SerializedName("id") val id: String = "") {

    @SerializedName("dn")
    private val rawDisplayName: String = ""

    @SerializedName("st")
    var subType: Int = 0
        private set

    @SerializedName("sort")
    private var storedSortIndex: Int = 0

    @SerializedName("arch")
    var isArchived: Boolean = false
        private set

    val displayName: String
        get() = when {
            rawDisplayName.isNotEmpty() -> rawDisplayName
            id == MODULE_INVENTORY -> "Inventory"
            id == MODULE_FOOTBALL_HELMET -> "Helmets"
            id == MODULE_FOOTBALL_SHOULDER_PAD -> "Shoulder Pads"
            else -> rawDisplayName
        }

    val sortIndex: Int
        get() = when {
            id == MODULE_INVENTORY -> 0
            storedSortIndex > 0 -> storedSortIndex
            else -> subType
        }

    /**
     * Unknown ids get the outline box icon rather than a solid one.
     */
    fun getIcon(): Int = when (id) {
        MODULE_INVENTORY -> R.drawable.ic_menu_box_solid
        MODULE_FOOTBALL_HELMET -> R.drawable.ic_menu_helmet_solid
        MODULE_FOOTBALL_SHOULDER_PAD -> R.drawable.ic_menu_shoulder_pad_solid
        else -> R.drawable.ic_menu_box
    }

    companion object {
        const val MODULE_INVENTORY = "inv"
        const val MODULE_FOOTBALL_HELMET = "fhlm"
        const val MODULE_FOOTBALL_SHOULDER_PAD = "fspd"
    }
}
