/*
 * Any of a chat list, a single chat or a user details list may be filled, and each key left out of
 * the JSON stays null.
 */
package pt.norvatra.companyplus.ws.model.chat

import com.google.gson.annotations.SerializedName

import pt.norvatra.companyplus.ws.model.UserDetails

data class ChatResult (
    @SerializedName("chats")
    val chats: List<Chat>? = null,
    @SerializedName("chat")
    val chat: Chat? = null,
    @SerializedName("users")
    val users: List<UserDetails>? = null,
)
