/*
 * Holds one evaluation entry with nullable fields, its Option list and an answer of any type that
 * can be reassigned.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class Entry(
    val description: String?,
    val entry_order: Int?,
    val evaluation_entry_type: String?,
    val evaluation_group_id: Int?,
    val id: Int?,
    val is_required: Int?,
    val name: String?,
    val options: List<Option>?,
    var answer: Any?
)
