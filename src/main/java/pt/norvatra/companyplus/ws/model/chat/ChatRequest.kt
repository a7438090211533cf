/*
 * Holds the required integer receiver ids and an optional title and message text.
 */
package pt.norvatra.companyplus.ws.model.chat

data class ChatRequest(
    val receivers: List<Int>,
    val title: String? = null,
    val message: String? = null
)
