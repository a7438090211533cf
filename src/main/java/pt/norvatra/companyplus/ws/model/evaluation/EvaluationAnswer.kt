/*
 * Pairs a nullable question_id with an answer of any type that cannot be null.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class EvaluationAnswer(
    val question_id: Int?,
    val answer: Any
)
