/*
 * Holds a user's profile as Gson decodes it from JSON, with optional sub-users in users. It also
 * builds user-specific endpoint paths from the shared CompanyPlus.instance.mBaseUrl. The nested
 * UserType turns the free-text user_type into WORKER, STORE or UNKNOWN, and isStore relies on
 * that.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.SerializedName
import java.util.Locale
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.getUrlWith

data class UserDetails(

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("photo")
    val photo: String? = null,

    @SerializedName("store_id")
    val store_id: String? = null,

    @SerializedName("associated_store_id")
    val associated_store_id: String? = null,

    @SerializedName("birth_date")
    val birth_date: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("personal_email")
    val personal_email: String? = null,

    @SerializedName("group_id")
    val group_id: String? = null,

    @SerializedName("password")
    val password: String? = null,

    @SerializedName("telephone")
    val telephone: String? = null,

    @SerializedName("formation")
    val formation: String? = null,

    @SerializedName("address")
    val address: String? = null,

    @SerializedName("start_date")
    val start_date: String? = null,

    @SerializedName("end_date")
    val end_date: String? = null,

    @SerializedName("default_sandbox_id")
    val default_sandbox_id: String? = null,

    @SerializedName("default_schedule_id")
    val default_schedule_id: String? = null,

    @SerializedName("information")
    val information: String? = null,

    @SerializedName("nif")
    val nif: String? = null,

    @SerializedName("iban")
    val iban: String? = null,

    @SerializedName("last_login")
    val last_login: String? = null,
    val user_type: String? = null,
    val twofa_sms_required: Int? = null,
    val has_store_pin: Int? = null,
    val users: List<UserDetails>? = null

) {
    // Unlike the other two URL builders, this path does not depend on id.
    fun getAlertsUrl(): String? {
        return getUrlWith(
            CompanyPlus.instance.mBaseUrl,
            "/users/alerts"
        )
    }

    fun getConfigsUrl(): String? {
        // id is interpolated as is, so a null id puts the text null into the path.
        return getUrlWith(
            CompanyPlus.instance.mBaseUrl,
            "/users/${id}/config"
        )
    }

    fun getProfileUrl(): String? {
        return getUrlWith(
            CompanyPlus.instance.mBaseUrl,
            "/users/${id}/about"
        )
    }

    // The match ignores case, so a user_type of "Store" or "STORE" gives true, while null, empty
    // or any other text gives false.
    fun isStore(): Boolean =
        UserType.toEnum(user_type) == UserType.STORE

    enum class UserType {
        WORKER, STORE, UNKNOWN;

        companion object {
            /**
             * Compares value with each constant's name, ignoring case, so "worker" gives WORKER.
             * Null, empty or unmatched text falls back to UNKNOWN, so callers never get null.
             */
            fun toEnum(value: String?): UserType {
                if (value == null || value.isEmpty()) {
                    return UNKNOWN
                }
                try {
                    for (type in values()) {
                        if (type.name.equals(value, ignoreCase = true)) {
                            return type
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return UNKNOWN
            }

            /**
             * Inverse of toEnum: STORE gives "store", which toEnum maps back to STORE, and null
             * gives an empty string.
             */
            fun toValue(type: UserType?): String {
                return if (type == null) {
                    ""
                } else type.name.lowercase(Locale.ROOT)
            }
        }
    }
}
