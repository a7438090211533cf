package pt.norvatra.companyplus.ws.model.chat;

import ab.c_2;

import app.collections.g_2;

import pt.norvatra.companyplus.ws.model.Status;

public final class ChatCreateResponse {

    @c_2("status")
    private final Status status;

    /**
     * Final with no setters; the values are fixed once the object is built.
     */
    @c_2("data")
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

    public ChatCreateResponse(Status status, ChatCreateResult chatCreateResult, int i, g_2 defaultConstructorMarker) {
        this((i & 1) != 0 ? null : status, (i & 2) != 0 ? null : chatCreateResult);
    }

    public final ChatCreateResult getData() {
        return this.data;
    }

    public final Status getStatus() {
        return this.status;
    }
}
