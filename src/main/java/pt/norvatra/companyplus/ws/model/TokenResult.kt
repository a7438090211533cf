/*
 * Gson-mapped payload holding a token, user details and three URLs; every field is nullable and
 * defaults to null, so callers must null-check each one.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TokenResult(

	@field:Expose
	@field:SerializedName("token")
	val token: String? = null,

	@field:Expose
	@field:SerializedName("userDetails")
	val userDetails: UserDetails? = null,

	@field:Expose
	@field:SerializedName("profileURL")
	val profileURL: String? = null,

	@field:Expose
	@field:SerializedName("configsURL")
	val configsURL: String? = null,

	@field:Expose
	@field:SerializedName("alertsURL")
	val alertsURL: String? = null
)
