package pt.norvatra.companyplus.helpers.listeners

import android.view.View

/**
 * A click on a view of a list row, with the row's position.
 */
interface COnClickListener {
    fun onClick(v: View, pos: Int)
}
