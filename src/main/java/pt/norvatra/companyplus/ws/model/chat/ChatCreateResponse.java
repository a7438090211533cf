package pt.norvatra.companyplus.ws.model.chat;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import pt.norvatra.companyplus.ws.model.Status;

public final class ChatCreateResponse {

    @SerializedName("status")
    private final Status status;

    /**
     * Final with no setters; the values are fixed once the object is built.
     */
    @SerializedName("data")
    private final ChatCreateResult data;

    /**
     * Mask 3 covers both arguments, so status and data are both null here.
     */
    public ChatCreateResponse() {
        this(null, null, 3, null);
    }

    public ChatCreateResponse(Status status, ChatCreateResult chatCreateResult) {
        this.status = status;
        this.data = chatCreateResult;
    }

    public ChatCreateResponse(Status status, ChatCreateResult chatCreateResult, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : status, (i & 2) != 0 ? null : chatCreateResult);
    }

    public final ChatCreateResult getData() {
        return this.data;
    }

    public final Status getStatus() {
        return this.status;
    }
}
