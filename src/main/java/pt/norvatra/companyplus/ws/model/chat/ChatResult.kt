package pt.norvatra.companyplus.ws.model.chat

import com.google.gson.annotations.SerializedName as c_2

import pt.norvatra.companyplus.ws.model.UserDetails

/**
 * Every field defaults to null, so any of them may be absent.
 */
data class ChatResult (
    @c_2("chats")
    val chats: List<Chat>? = null,
    @c_2("chat")
    val chat: Chat? = null,
    @c_2("users")
    val users: List<UserDetails>? = null,
)
