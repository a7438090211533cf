/*
 * Mutable note record whose derived properties turn raw string fields into an avatar URL, color,
 * permissions and highlight flag.
 */
package pt.norvatra.companyplus.ws.model.notes

import android.graphics.Color
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.getUrlWith

data class Note(
    var id: String? = null,
    var title: String? = null,
    var message: String? = null,
    var note_color: String? = null,
    val element_type: String? = null,
    val element_id: String? = null,
    var is_highlighted: String? = null,

    var created_by: String? = null,
    var created_at: String? = null,
    var updated_by: String? = null,
    var updated_at: String? = null,

    var worker_name: String? = null,
    var worker_photo: String? = null,
    var updated_by_name: String? = null
) {
    val avatarUrl: String
        get() {
            return getUrlWith(CompanyPlus.instance.mBaseUrl, worker_photo)
        }

    val color: Int
        get() {
            // Falls back to white when note_color is null or unparseable, printing the exception's
            // stack trace.
            return try {
                Color.parseColor(note_color)
            } catch (e: Exception) {
                e.printStackTrace()
                Color.WHITE
            }

        }

    /**
     * True only when created_by equals the current user's id; without user details it is true only
     * if created_by is also null.
     */
    val canDelete: Boolean
        get() = created_by == CompanyPlus.instance.getUserDetails()?.id

    val canEdit: Boolean
        get() = created_by == CompanyPlus.instance.getUserDetails()?.id


    /**
     * Only the exact string "1" counts; null or other values give false.
     */
    val isHighlighted: Boolean
        get() = is_highlighted == "1"


    companion object {

        const val PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss"
        const val PATTERN_DATE_TIME_UI = "dd-MM-yyyy HH:mm"
    }
}
