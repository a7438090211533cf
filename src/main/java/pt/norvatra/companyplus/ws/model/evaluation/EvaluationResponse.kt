/*
 * Wraps a nullable SelectedEvaluation together with a nullable Status.
 */
package pt.norvatra.companyplus.ws.model.evaluation

import pt.norvatra.companyplus.ws.model.Status

data class EvaluationResponse(
    val data: SelectedEvaluation?,
    val status: Status?
)
