package pt.norvatra.companyplus.helpers.listeners

/**
 * Lets a fragment change its activity's app bar.
 */
interface UIListener {
    fun onDisplayBackButton(display: Boolean)

    fun updateTitleText(title: String)
}
