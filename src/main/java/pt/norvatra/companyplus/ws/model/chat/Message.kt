package pt.norvatra.companyplus.ws.model.chat

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A chat message, as received in a chat and as sent by sendMsg (null fields are not sent).
 * remark is the text; an attachment message carries its element_type (file extension, or "gif"),
 * the path to download it from and its file name.
 */
data class Message(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("sender_uid")
    val senderUId: Int? = null,
    @SerializedName("time")
    val time: String? = null,
    @SerializedName("remark")
    val remark: String? = null,
    @SerializedName("element_type")
    val elementType: String? = null,
    @SerializedName("attach_path")
    val attachPath: String? = null,
    @SerializedName("attach_filename")
    val attachFilename: String? = null
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(senderUId)
        parcel.writeString(time)
        parcel.writeString(remark)
        parcel.writeString(elementType)
        parcel.writeString(attachPath)
        parcel.writeString(attachFilename)
    }

    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
