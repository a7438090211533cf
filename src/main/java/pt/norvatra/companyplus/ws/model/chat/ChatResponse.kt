/*
 * Wraps a service reply, with a ChatResult under data and a Status under status, each null when
 * absent.
 */
package pt.norvatra.companyplus.ws.model.chat

import com.google.gson.annotations.SerializedName

import pt.norvatra.companyplus.ws.model.Status

data class ChatResponse(
    @SerializedName("data")
    val data: ChatResult? = null,
    @SerializedName("status")
    val status: Status? = null
)
