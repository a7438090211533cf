/*
 * Carries a chat participant between screens as a Parcelable. writeToParcel writes the three
 * strings in declaration order, and CREATOR.createFromParcel rebuilds a Member through the Parcel
 * constructor, which reads them back in that same order.
 */
package pt.norvatra.companyplus.ws.model.chat

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A chat participant. user_uid matches a message's sender_uid.
 */
data class Member(
    @SerializedName("user_uid")
    val user_uid: String? = null,
    @SerializedName("user_name")
    val user_name: String? = null,
    @SerializedName("user_avatar_path")
    val user_avatar_path: String? = null
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * None of the fields is a file descriptor, so there are no content flags to report.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null field is written as a null string and read back as null, so a missing uid, name or
     * avatar path survives the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_uid)
        parcel.writeString(user_name)
        parcel.writeString(user_avatar_path)
    }

    companion object CREATOR : Parcelable.Creator<Member> {
        override fun createFromParcel(parcel: Parcel): Member {
            return Member(parcel)
        }

        /**
         * Every slot starts as null and is filled by whoever reads the typed array.
         */
        override fun newArray(size: Int): Array<Member?> {
            return arrayOfNulls(size)
        }
    }
}
