package pt.norvatra.companyplus.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import decoder.MessageDecoder
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.enums.ChatAttachmentType
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.ws.model.chat.ChatType
import pt.norvatra.companyplus.ws.model.chat.Member
import pt.norvatra.companyplus.ws.model.chat.Message

/**
 * Rows of a conversation. The logged-in user's own messages sit on the end side in the primary
 * colour; the others' on the start side with the sender's avatar, and in group chats the
 * sender's name. A message with an attachment shows its file name (and the picture for images
 * and GIFs) with a download button, which reports the message id, path and file name. Once a
 * download of that message completes, updateItemById marks its row as downloaded.
 */
class MessagesAdapterV2(
    private val messages: List<Message>,
    private val members: ArrayList<Member>,
    private val listener: MessageAdapterListener,
    private val chatType: ChatType
) : RecyclerView.Adapter<MessagesAdapterV2.MessageViewHolder>() {

    /**
     * Ids of the messages whose attachment was downloaded while this adapter showed them.
     */
    private val downloadedIds = mutableSetOf<Int>()

    inner class MessageViewHolder(itemView: View, private val isOwn: Boolean) : RecyclerView.ViewHolder(itemView) {
        val bubble: View = itemView.findViewById(R.id.bubble)
        val imgAvatar: CProfileAvatarView? = itemView.findViewById(R.id.imgAvatar)
        val tvSender: TextView? = itemView.findViewById(R.id.tvSender)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val attachmentLayout: View = itemView.findViewById(R.id.attachmentLayout)
        val imgAttachment: ImageView = itemView.findViewById(R.id.imgAttachment)
        val tvAttachmentName: TextView = itemView.findViewById(R.id.tvAttachmentName)
        val btnDownload: Button = itemView.findViewById(R.id.btnDownload)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)

        fun populate(message: Message) {
            val context = itemView.context

            if (isOwn) {
                bubble.background?.mutate()?.setTint(CompanyPlus.instance.primaryColor)
            } else {
                val sender = getSender(message)
                imgAvatar?.loadAvatar(getUrlWith(CompanyPlus.instance.mBaseUrl, sender?.user_avatar_path), sender?.user_name)
                tvSender?.text = sender?.user_name ?: ""
                tvSender?.visibility = if (chatType == ChatType.GROUP_CHAT && !sender?.user_name.isNullOrEmpty()) View.VISIBLE else View.GONE
            }

            // Same decoding as the chats list: MessageDecoder, else the non-lossy ASCII escapes.
            val remark = message.remark ?: ""
            val text = try {
                MessageDecoder.decode(remark)
            } catch (e: Exception) {
                e.printStackTrace()
                utils.decodeFromNonLossyAscii(remark)
            }
            tvMessage.text = text
            tvMessage.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE

            val attachPath = message.attachPath
            if (attachPath.isNullOrEmpty()) {
                attachmentLayout.visibility = View.GONE
                Glide.with(context).clear(imgAttachment)
                btnDownload.setOnClickListener(null)
            } else {
                attachmentLayout.visibility = View.VISIBLE
                val attachmentType = ChatAttachmentType.Companion.valueOfStr(message.elementType)
                if (attachmentType == ChatAttachmentType.IMAGE || attachmentType == ChatAttachmentType.GIF) {
                    imgAttachment.visibility = View.VISIBLE
                    Glide.with(context).load(getUrlWith(CompanyPlus.instance.mBaseUrl, attachPath)).into(imgAttachment)
                } else {
                    Glide.with(context).clear(imgAttachment)
                    imgAttachment.visibility = View.GONE
                }
                tvAttachmentName.text = message.attachFilename ?: ""

                val isDownloaded = message.id != null && downloadedIds.contains(message.id)
                btnDownload.text = context.getString(if (isDownloaded) R.string.cview_downloaded else R.string.cview_download)
                btnDownload.setOnClickListener {
                    listener.onBtnDownloadClicked(message.id ?: -1, attachPath, message.attachFilename ?: "")
                }
            }

            // Cleared first: a time that does not parse leaves the row without one.
            tvTime.text = ""
            utils.parseAndDisplayMessageDate(context, message.time ?: "", tvTime)
        }
    }

    /**
     * The member whose user_uid is the message's sender, if the chat lists them.
     */
    private fun getSender(message: Message): Member? =
        members.firstOrNull { it.user_uid != null && it.user_uid == message.senderUId?.toString() }

    /**
     * Own messages are those sent by the logged-in user, whose id is also the sender of the
     * messages this app sends.
     */
    private fun isOwnMessage(message: Message): Boolean {
        val loggedUserId = CompanyPlus.instance.baseUserDetails?.id?.toIntOrNull()
        return loggedUserId != null && message.senderUId == loggedUserId
    }

    /**
     * Marks the message's attachment as downloaded and redraws its row. A null or unknown id
     * changes nothing.
     */
    fun updateItemById(id: Int?) {
        if (id == null) return
        val position = messages.indexOfFirst { it.id == id }
        if (position >= 0) {
            downloadedIds.add(id)
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int =
        if (isOwnMessage(messages[position])) OWN_MESSAGE else OTHER_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == OWN_MESSAGE) {
            MessageViewHolder(inflater.inflate(R.layout.row_message_own, parent, false), true)
        } else {
            MessageViewHolder(inflater.inflate(R.layout.row_message_other, parent, false), false)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.populate(messages[position])
    }

    companion object {
        const val OWN_MESSAGE = 0
        const val OTHER_MESSAGE = 1
    }
}
