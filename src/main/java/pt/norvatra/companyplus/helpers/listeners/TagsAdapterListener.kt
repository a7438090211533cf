package pt.norvatra.companyplus.helpers.listeners

/**
 * Told which tag's remove button was tapped.
 */
interface TagsAdapterListener {
    fun onItemRemoved(position: Int)
}
