/*
 * Holds one Option's name, entry_option, entry_order and evaluation_entry_id, all nullable.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class Option(
    val entry_option: String?,
    val entry_order: Int?,
    val evaluation_entry_id: Int?,
    val id: Int?,
    val name: String?
)
