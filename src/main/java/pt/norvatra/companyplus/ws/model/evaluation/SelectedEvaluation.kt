/*
 * Immutable holder for one evaluation, its groups and the user's answers; it can nest another
 * instance of itself, and only course is non-nullable.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class SelectedEvaluation(
    val selectedEvaluation: SelectedEvaluation?,
    val coursePath: Any?,
    val userEvaluationAnswers: List<EvaluationAnswer>?,
    val id: String?,
    val name: String?,
    val description: String?,
    val evaluation_type: Int?,
    val is_time_limited: Int?,
    val duration_in_seconds: Any?,
    val date_limit: String?,
    val course: Any,
    val total_entry_answers: Int?,
    val groups: List<Group>?,
    val is_answered: Boolean?
)
