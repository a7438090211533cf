/*
 * Holds the chat_id value from the JSON as a string, which is null when the key is absent.
 */
package pt.norvatra.companyplus.ws.model.chat;

import com.google.gson.annotations.SerializedName;

public final class ChatCreateResult {
    @SerializedName("chat_id")
    private final String chatId;

    /**
     * chatId starts null.
     */
    public ChatCreateResult() {
        this(null);
    }

    public ChatCreateResult(String chatId) {
        this.chatId = chatId;
    }

    public final String getChatId() {
        return this.chatId;
    }
}
