/*
 * Binds a list of Chat items to list rows. Each row shows the title (or "-"), the last message
 * with the sender's name in bold, a formatted date, and either one avatar or up to three stacked
 * member avatars for groups. getView reuses convertView and the ViewHolder stored in its tag, and
 * calls updateView for every row. updateView works out each avatar view's visibility again on
 * every call, because recycled rows still hold the previous chat's state. ViewHolder looks up the
 * views once and sets their borders to the app's primary colour.
 */
package pt.norvatra.companyplus.adapters

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import decoder.MessageDecoder
import pt.norvatra.companyplus.CompanyPlus.Companion.instance
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.chat.Chat

class ChatsAdapter(
    private var chats: ArrayList<Chat>,
    private var users: List<UserDetails>
) : BaseAdapter() {

    /**
     * total_members is a string: "3" makes a group, "2" does not, and null or non-numeric text
     * counts as 0, so the chat is treated as one-to-one.
     */
    private fun isGroup(chat: Chat): Boolean {
        val num = chat.total_members?.toIntOrNull() ?: 0
        return num > 2
    }

    /**
     * Fills one row in three independent try blocks, for message, date and photo, so a failure in
     * one still lets the others render.
     */
    private fun updateView(position: Int, holder: ViewHolder) {
        val chat = getItem(position)
        var imgUrlPath: String? = null
        var isImageVisible = true
        var isBackImageVisible = false
        var isMiddleImageVisible = false
        var isAboveImageVisible = false

        // Cleared first, so a date that fails to display does not leave the previous row's date in
        // a recycled view.
        holder.dateTimeTxt.text = ""
        holder.chatName.text = chat.title ?: "-"

        // last message info
        val lastMsgBy = chat.last_message_by
        // With sender "X", the prefix is "X: " and the bold span covers characters 0 to 3. A null
        // sender adds no prefix and no span.
        val msgBy = if (lastMsgBy != null) "$lastMsgBy: " else ""
        try {
            val rawMsg = SpannableStringBuilder(msgBy)
            if (lastMsgBy != null) {
                rawMsg.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0, msgBy.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // MessageDecoder is tried first, and if it throws, the raw text is decoded with
            // decodeFromNonLossyAscii instead; a null message is treated as empty.
            val msgText = try {
                MessageDecoder.decode(chat.last_message ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
                utils.decodeFromNonLossyAscii(chat.last_message ?: "")
            }
            rawMsg.append(msgText)
            holder.lastMsgInfo.text = rawMsg
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // display date
        try {
            holder.view.context?.apply {
                utils.parseAndDisplayMessageDate(
                    this,
                    chat.last_message_at ?: "",
                    holder.dateTimeTxt
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // display chat photo
        try {
            if (isGroup(chat)) {
                val members = chat.members
                if (members.isNullOrEmpty()) {
                    // Without a member list, the single avatar is shown, keyed by the title, or by
                    // the id when the title is null.
                    imgUrlPath = getUrlWith(null, chat.title ?: chat.id.toString())
                    holder.chatImgView.loadAvatar(
                        imgUrlPath,
                        chat.title
                    )
                } else {
                    // Avatars of the first three members fill the back, middle and above views in
                    // that order, and the loop stops at the fourth member. With two members, only
                    // back and middle become visible.
                    for ((index, member) in members.withIndex()) {
                        imgUrlPath =
                            getUrlWith(instance.mBaseUrl, member.user_avatar_path)
                        if (index == 0) {
                            holder.chatBackImgView.loadAvatar(
                                imgUrlPath,
                                member.user_name
                            )
                            isBackImageVisible = true
                        } else if (index == 1) {
                            holder.chatMiddleImgView.loadAvatar(
                                imgUrlPath,
                                member.user_name
                            )
                            isMiddleImageVisible = true
                        } else if (index == 2) {
                            holder.chatAboveImgView.loadAvatar(
                                imgUrlPath,
                                member.user_name
                            )
                            isAboveImageVisible = true
                        } else {
                            break
                        }
                    }

                    // Once member avatars are shown, the single avatar view is hidden.
                    isImageVisible = false
                }
            } else {
                isImageVisible = true
                // Non-group chats use the chat's own photo_path, with the title passed along for
                // loadAvatar.
                imgUrlPath = getUrlWith(null, chat.photo_path)
                holder.chatImgView.loadAvatar(imgUrlPath, chat.title)
            }

            // settings visibility
            holder.chatImgView.visibility = if (isImageVisible) View.VISIBLE else View.GONE
            // Each of the four avatar views gets an explicit visibility, so no state carries over
            // from a recycled row.
            holder.chatBackImgView.visibility =
                if (isBackImageVisible) View.VISIBLE else View.GONE

            holder.chatMiddleImgView.visibility =
                if (isMiddleImageVisible) View.VISIBLE else View.GONE

            holder.chatAboveImgView.visibility =
                if (isAboveImageVisible) View.VISIBLE else View.GONE

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getCount(): Int {
        return chats.size
    }

    override fun getItem(position: Int): Chat {
        return chats[position]
    }

    override fun getItemId(position: Int): Long {
        // A numeric id string such as "42" gives 42. A null or non-numeric id falls back to the
        // row position.
        return chats[position].id?.toLongOrNull() ?: position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // New rows are inflated without a parent and get a ViewHolder in their tag. A recycled
        // convertView is assumed to carry one already.
        val chatView: View = convertView ?: LayoutInflater.from(parent?.context)
            .inflate(R.layout.row_chat_item, null).apply {
                this.tag = ViewHolder(this)
            }

        val holder = chatView.tag as ViewHolder
        updateView(position, holder)

        return chatView
    }

    /**
     * Looks up the row's views once per inflated view, and tints all four avatar borders with the
     * primary colour read when the holder is created.
     */
    inner class ViewHolder(val view: View) {
        lateinit var chatImgViewsRL: RelativeLayout
        lateinit var chatImgView: CProfileAvatarView
        lateinit var chatBackImgView: CProfileAvatarView
        lateinit var chatMiddleImgView: CProfileAvatarView
        lateinit var chatAboveImgView: CProfileAvatarView
        lateinit var chatName: TextView
        lateinit var lastMsgInfo: TextView
        lateinit var dateTimeTxt: TextView

        init {
            chatImgViewsRL = view.findViewById(R.id.chatImgViewsRL)
            chatImgView = view.findViewById(R.id.chatImgView)
            chatBackImgView = view.findViewById(R.id.chatBackImgView)
            chatMiddleImgView = view.findViewById(R.id.chatMiddleImgView)
            chatAboveImgView = view.findViewById(R.id.chatAboveImgView)
            chatName = view.findViewById(R.id.chatName)
            lastMsgInfo = view.findViewById(R.id.lastMsgInfo)
            dateTimeTxt = view.findViewById(R.id.dateTimeTxt)

            val primaryColor = instance.primaryColor
            chatImgView.profileImageView.setBorderColor(primaryColor)
            chatBackImgView.profileImageView.setBorderColor(primaryColor)
            chatMiddleImgView.profileImageView.setBorderColor(primaryColor)
            chatAboveImgView.profileImageView.setBorderColor(primaryColor)
        }
    }

}
