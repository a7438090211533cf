/*
 * Holds a string-keyed answers map and an integer created_by value.
 */
package pt.norvatra.companyplus.ws.model.evaluation

data class SubmitEvaluationRequest(
    val answers: Map<String, Any>,
    val created_by: Int
)
