/*
 * Bundles a note's title, message and colour with the type and id of the element it belongs to.
 * The element fields are final while the other three have setters, so a request can be edited but
 * never pointed at another element.
 */
package pt.norvatra.companyplus.ws.model.notes;

public final class NoteRequest {
    private final String element_type;
    private final String element_id;
    private String title;
    private String message;
    private String note_color;

    /**
     * No argument is checked, so any of the five may be null.
     */
    public NoteRequest(String element_type, String element_id, String title, String message, String note_color) {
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

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setNote_color(String note_color) {
        this.note_color = note_color;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
