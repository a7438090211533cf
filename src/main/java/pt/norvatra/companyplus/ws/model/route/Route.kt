/*
 * Holds one route record whose fields Gson maps from JSON keys of the same names, plus two
 * enum-typed keys, and lets Android pass it through a Parcel. writeToParcel writes 29 strings and
 * then the two enum keys in a fixed order. The Parcel constructor, reached through CREATOR, reads
 * them back in that same order. The showHiddenView and isChecked flags are not written, so a copy
 * rebuilt from a Parcel always starts with both set to false.
 */
package pt.norvatra.companyplus.ws.model.route

import com.google.gson.annotations.SerializedName
import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

/**
 * Every property is nullable and has a default, so a Route can be built from any subset of fields.
 * showHiddenView and isChecked are mutable and carry no SerializedName annotation, unlike the other
 * properties.
 */
data class Route(
    @SerializedName("archived_reason")
    val archived_reason: String? = null,
    @SerializedName("author")
    val author: String? = null,
    @SerializedName("author_email")
    val author_email: String? = null,
    @SerializedName("client_email")
    val client_email: String? = null,
    @SerializedName("client_id")
    val client_id: String? = null,
    @SerializedName("client_location_id")
    val client_location_id: String? = null,
    @SerializedName("client_name")
    val client_name: String? = null,
    @SerializedName("client_nif")
    val client_nif: String? = null,
    @SerializedName("client_phone")
    val client_phone: String? = null,
    @SerializedName("created_at")
    val created_at: String? = null,
    @SerializedName("created_by")
    val created_by: String? = null,
    @SerializedName("followup_code")
    val followup_code: String? = null,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("is_archived")
    val is_archived: String? = null,
    @SerializedName("location_address")
    val location_address: String? = null,
    @SerializedName("location_district")
    val location_district: String? = null,
    @SerializedName("observations")
    val observations: String? = null,
    @SerializedName("origin")
    val origin: String? = null,
    @SerializedName("priority")
    val priority: String? = null,
    @SerializedName("request")
    val request: String? = null,
    @SerializedName("responsible_id")
    val responsible_id: String? = null,
    @SerializedName("scheduled_at")
    val scheduled_at: String? = null,
    @SerializedName("store_id")
    val store_id: String? = null,
    @SerializedName("store_name")
    val store_name: String? = null,
    @SerializedName("ticket_type_id")
    val ticket_type_id: String? = null,
    @SerializedName("status_value")
    val status_value: String? = null,
    @SerializedName("status_color")
    val status_color: String? = null,
    @SerializedName("device_brand")
    val device_brand: String? = null,
    @SerializedName("device_model")
    val device_model: String? = null,
    @SerializedName("status_key")
    val status_key: RouteStatusType? = null,
    @SerializedName("group_key")
    val group_key: RouteGroupType? = null,
    var showHiddenView: Boolean = false,
    var isChecked: Boolean = false,
) : Parcelable {

    // Rebuilds a Route by reading values by position, so each readString here must line up with
    // the writeString at the same position in writeToParcel. If a field were added after id in one
    // method but at the end of the other, every later property would receive its neighbour's
    // value. The last two reads pass the stored lowercased names to each enum companion's toEnum.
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        with(RouteStatusType.Companion) { toEnum(parcel.readString()) },
        with(RouteGroupType.Companion) { toEnum(parcel.readString()) },
        showHiddenView = false,
        isChecked = false,
    )

    // Writes the 29 string properties in declaration order, then the two enum keys. A null string
    // is written as null by Parcel.writeString and comes back as null from readString, so unset
    // fields survive the round trip.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(archived_reason)
            writeString(author)
            writeString(author_email)
            writeString(client_email)
            writeString(client_id)
            writeString(client_location_id)
            writeString(client_name)
            writeString(client_nif)
            writeString(client_phone)
            writeString(created_at)
            writeString(created_by)
            writeString(followup_code)
            writeString(id)
            writeString(is_archived)
            writeString(location_address)
            writeString(location_district)
            writeString(observations)
            writeString(origin)
            writeString(priority)
            writeString(request)
            writeString(responsible_id)
            writeString(scheduled_at)
            writeString(store_id)
            writeString(store_name)
            writeString(ticket_type_id)
            writeString(status_value)
            writeString(status_color)
            writeString(device_brand)
            writeString(device_model)
            // Enum values are stored by their lowercased name
            writeString(status_key?.name?.lowercase(Locale.ROOT))
            writeString(group_key?.name?.lowercase(Locale.ROOT))
        }
    }

    // Returns 0 because the parceled data holds only strings and no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android looks up the creator through a static field named CREATOR. Naming the companion
    // object CREATOR makes Kotlin emit that field on Route.
    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            return Route(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, which the Parcel then fills
         * with Route instances.
         */
        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}
