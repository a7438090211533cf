package pt.norvatra.companyplus.ws.model.chat

import com.google.gson.annotations.SerializedName as c_2

import pt.norvatra.companyplus.ws.model.Status

/**
 * Both fields default to null, so either may be absent after parsing.
 */
data class ChatResponse(
    @c_2("data")
    val data: ChatResult? = null,
    @c_2("status")
    val status: Status? = null
)
