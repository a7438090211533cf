/*
 * Shows a list of UserDetails as contact rows in an AdapterView. getView inflates
 * row_new_chat_user_contact only when no recycled view is given, and keeps its three child views
 * in a ViewHolder stored as the view's tag. updateView then fills those views from the user at
 * that position.
 */
package pt.norvatra.companyplus.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.ws.model.UserDetails

class NewChatContactsAdapter(private val context: Context, private val users: MutableList<UserDetails>) : BaseAdapter() {

    override fun getItem(position: Int): UserDetails = users[position]

    /**
     * Uses the user's id read as a Long when it is non-empty, otherwise the row position; a
     * non-empty id that is not a decimal number makes toLong throw.
     */
    override fun getItemId(position: Int): Long {
        val id = users[position].id;
        if (id != null && id.isNotEmpty())
            return id.toLong()
        return position.toLong()
    }

    override fun getCount(): Int = users.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view =
                LayoutInflater.from(context).inflate(R.layout.row_new_chat_user_contact, null)
            view.tag = ViewHolder(view)
        }
        // A recycled view already has its ViewHolder in the tag, so the child views are not looked
        // up again.
        updateView(position, view.tag as ViewHolder)
        return view
    }

    private fun updateView(position: Int, holder: ViewHolder) {
        try {
            getItem(position).apply {
                holder.userContact.loadAvatar(getUrlWith(CompanyPlus.instance.mBaseUrl, photo ?: ""), name)
                holder.userName.text = name

                // Joins phone and address with a space, e.g. telephone "123" and address "Main St"
                // give "123 Main St"; with no telephone the result is " Main St".
                var otherInfo = ""
                if (telephone != null && telephone.isNotEmpty()) {
                    otherInfo += telephone
                }
                if (address != null && address.isNotEmpty()) {
                    otherInfo += " $address"
                }
                holder.userOtherInfo.text = otherInfo
            }
        } catch (e: Exception) {
            // A failure while binding is only logged, so the row keeps whatever text and avatar it
            // already showed.
            e.printStackTrace()
        }
    }

    inner class ViewHolder(view: View) {
        var userContact: CProfileAvatarView = view.findViewById(R.id.userContact)
        var userName: TextView = view.findViewById(R.id.userName)
        var userOtherInfo: TextView = view.findViewById(R.id.userOtherInfo)
    }

}
