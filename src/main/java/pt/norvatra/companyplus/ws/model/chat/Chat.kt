/*
 * Models one chat conversation read from JSON with Gson, each @SerializedName key matching a
 * snake_case service field, and lets it travel between Android components as a Parcelable.
 * Eighteen fields stay plain nullable strings, even counts and timestamps. Only the user state
 * becomes a ChatState enum, and members and messages are nested Parcelable lists. The Parcel
 * constructor and writeToParcel must keep the same field order, and CREATOR rebuilds instances
 * through that constructor.
 */
package pt.norvatra.companyplus.ws.model.chat

import com.google.gson.annotations.SerializedName

import android.os.Parcel
import android.os.Parcelable

import pt.norvatra.companyplus.helpers.enums.ChatState

/**
 * Every property is nullable with a null default; the position of each parameter fixes its slot in
 * the parcel layout.
 */
data class Chat (
    @SerializedName("id")
    val id:String? = null,
    @SerializedName("element_id")
    val element_id:String? = null,
    @SerializedName("element_type")
    val element_type:String? = null,
    @SerializedName("sender_uid")
    val sender_uid:String? = null,
    @SerializedName("receiver_uid")
    val receiver_uid:String? = null,
    @SerializedName("title")
    val title:String? = null,
    @SerializedName("photo_path")
    val photo_path:String? = null,
    @SerializedName("sender_state")
    val sender_state:String? = null,
    @SerializedName("receiver_state")
    val receiver_state:String? = null,
    @SerializedName("created_by")
    val created_by:String? = null,
    @SerializedName("created_at")
    val created_at:String? = null,
    @SerializedName("created_by_name")
    val created_by_name:String? = null,
    @SerializedName("created_by_avatar_path")
    val created_by_avatar_path:String? = null,
    @SerializedName("user_state")
    val user_state: ChatState? = null,
    @SerializedName("last_message_at")
    val last_message_at:String? = null,
    @SerializedName("total_members")
    val total_members:String? = null,
    @SerializedName("last_message")
    val last_message:String? = null,
    @SerializedName("last_message_by")
    val last_message_by:String? = null,
    @SerializedName("members")
    val members: List<Member>? = null,
    @SerializedName("messages")
    val messages: List<Message>? = null
): Parcelable {

    /**
     * Reads values strictly in the order writeToParcel wrote them; a Parcel holds no field names,
     * so changing one side alone shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        ChatState.Companion.valueToEnum(parcel.readString()),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Member.CREATOR),
        parcel.createTypedArrayList(Message.CREATOR)
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adding a property means writing it here and reading it at the same position in the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(element_id)
        parcel.writeString(element_type)
        parcel.writeString(sender_uid)
        parcel.writeString(receiver_uid)
        parcel.writeString(title)
        parcel.writeString(photo_path)
        parcel.writeString(sender_state)
        parcel.writeString(receiver_state)
        parcel.writeString(created_by)
        parcel.writeString(created_at)
        parcel.writeString(created_by_name)
        parcel.writeString(created_by_avatar_path)
        // A missing state is written as archived
        parcel.writeString(user_state?.name?.lowercase() ?: ChatState.ARCHIVED.toString().lowercase())
        parcel.writeString(last_message_at)
        parcel.writeString(total_members)
        parcel.writeString(last_message)
        parcel.writeString(last_message_by)
        // writeTypedList marks a null list apart from an empty one, and createTypedArrayList turns
        // that mark back into null.
        parcel.writeTypedList(members)
        parcel.writeTypedList(messages)
    }

    /**
     * Android finds the static CREATOR field to unparcel Chat, including inside other objects'
     * typed lists.
     */
    companion object CREATOR : Parcelable.Creator<Chat> {
        override fun createFromParcel(parcel: Parcel): Chat {
            return Chat(parcel)
        }

        override fun newArray(size: Int): Array<Chat?> {
            return arrayOfNulls(size)
        }
    }
}
