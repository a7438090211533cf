package pt.norvatra.companyplus.ws.model

import ab.a_2
import ab.c_2

/**
 * All fields default to null, so the token and each URL may be absent.
 */
data class TokenResult(

	@field:a_2
	@field:c_2("token")
	val token: String? = null,

	@field:a_2
	@field:c_2("userDetails")
	val userDetails: UserDetails? = null,

	@field:a_2
	@field:c_2("profileURL")
	val profileURL: String? = null,

	@field:a_2
	@field:c_2("configsURL")
	val configsURL: String? = null,

	@field:a_2
	@field:c_2("alertsURL")
	val alertsURL: String? = null
)
