/*
 * Gson-mapped response envelope pairing a token result with a status; missing keys stay null.
 */
package pt.norvatra.companyplus.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TokenResponse(

	@field:Expose
	@field:SerializedName("data")
	val data: TokenResult? = null,

	@field:Expose
	@field:SerializedName("status")
	val status: Status? = null
)
