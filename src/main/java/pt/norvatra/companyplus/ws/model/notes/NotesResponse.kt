/*
 * Notes reply with a note list and a status; another reply of the same type can sit under "data",
 * so notes may appear at either level.
 */
package pt.norvatra.companyplus.ws.model.notes

import com.google.gson.annotations.SerializedName
import pt.norvatra.companyplus.ws.model.Status

data class NotesResponse(
    @SerializedName("data")
    var data: NotesResponse? = null,

    @SerializedName("notes")
    var notes: List<Note>? = null,

    @SerializedName("status")
    var status: Status? = null
)
