package pt.norvatra.companyplus.ws.model.chat;

import ab.c_2;

import app.collections.g_2;

public final class ChatCreateResult {
    @c_2("chat_id")
    private final String chatId;

    /**
     * Mask 1 covers the only argument, so chatId starts null.
     */
    public ChatCreateResult() {
        this(null, 1, null);
    }

    public ChatCreateResult(String str) {
        this.chatId = str;
    }

    public ChatCreateResult(String str, int i, g_2 defaultConstructorMarker) {
        this((i & 1) != 0 ? null : str);
    }

    public final String getChatId() {
        return this.chatId;
    }
}
