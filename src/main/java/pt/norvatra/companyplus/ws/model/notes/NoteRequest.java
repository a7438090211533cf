package pt.norvatra.companyplus.ws.model.notes;

import kotlin.jvm.internal.Intrinsics;

/**
 * element_type and element_id are final, while title, message and note_color can be replaced
 * through setters.
 */
public final class NoteRequest {
    private final String element_type;
    private final String element_id;
    private String title;
    private String message;
    private String note_color;

    /**
     * Each argument is passed to Intrinsics.checkNotNullParameter with its field name before it is stored.
     */
    public NoteRequest(String element_type, String element_id, String title, String message, String note_color) {
        Intrinsics.checkNotNullParameter(element_type, "element_type");
        Intrinsics.checkNotNullParameter(element_id, "element_id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(note_color, "note_color");
        this.element_type = element_type;
        this.element_id = element_id;
        this.title = title;
        this.message = message;
        this.note_color = note_color;
    }

    public final String getElement_id() {
        return this.element_id;
    }

    public final String getElement_type() {
        return this.element_type;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getNote_color() {
        return this.note_color;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Each setter passes its value to Intrinsics.checkNotNullParameter before assigning it, the same way the constructor
     * does.
     */
    public final void setMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.message = str;
    }

    public final void setNote_color(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.note_color = str;
    }

    public final void setTitle(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.title = str;
    }
}
