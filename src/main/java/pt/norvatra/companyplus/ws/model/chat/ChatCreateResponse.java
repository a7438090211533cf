/*
 * Models a chat-creation reply as a status plus a ChatCreateResult under the key data. Callers
 * reach the new chat id through getData().getChatId(), where either step may be null.
 */
package pt.norvatra.companyplus.ws.model.chat;

import com.google.gson.annotations.SerializedName;

import pt.norvatra.companyplus.ws.model.Status;

public final class ChatCreateResponse {

    @SerializedName("status")
    private final Status status;

    @SerializedName("data")
    private final ChatCreateResult data;

    /**
     * status and data are both null here.
     */
    public ChatCreateResponse() {
        // Gives Gson a no-argument constructor, so any key missing from the JSON leaves its field
        // null.
        this(null, null);
    }

    public ChatCreateResponse(Status status, ChatCreateResult chatCreateResult) {
        this.status = status;
        this.data = chatCreateResult;
    }

    public final ChatCreateResult getData() {
        return this.data;
    }

    public final Status getStatus() {
        return this.status;
    }
}
