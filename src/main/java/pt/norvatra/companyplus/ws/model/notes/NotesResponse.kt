package pt.norvatra.companyplus.ws.model.notes

import ab.c_2
import pt.norvatra.companyplus.ws.model.Status

/**
 * Notes may sit at the top level or nested under data, which reuses this same type.
 */
data class NotesResponse(
    @c_2("data")
    var data: NotesResponse? = null,

    @c_2("notes")
    var notes: List<Note>? = null,

    @c_2("status")
    var status: Status? = null
)
