package pt.norvatra.companyplus.ws.model

import ab.a_2
import ab.c_2

/**
 * Both fields default to null, so callers must null-check data and status.
 */
data class TokenResponse(

	@field:a_2
	@field:c_2("data")
	val data: TokenResult? = null,

	@field:a_2
	@field:c_2("status")
	val status: Status? = null
)
