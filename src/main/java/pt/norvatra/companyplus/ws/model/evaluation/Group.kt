/*
 * Holds a group with nullable fields, whose entries list can be replaced after construction.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class Group(
    val description: String?,
    var entries: List<Entry>?,
    val entry_order: Int?,
    val evaluation_id: Int?,
    val id: Int?,
    val name: String?
)
