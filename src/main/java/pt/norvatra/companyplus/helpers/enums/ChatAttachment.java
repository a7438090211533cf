/*
 * Holds three strings for a chat attachment: an element type, a name and the attachment value. The
 * fields are final and set once in the constructor, and the getters only read them back.
 */
package pt.norvatra.companyplus.helpers.enums;

public final class ChatAttachment {

    private final String element_type;
    private final String name;
    private final String attachment;

    public ChatAttachment(String element_type, String name, String attachment) {
        this.element_type = element_type;
        this.name = name;
        this.attachment = attachment;
    }

    public final String getAttachment() {
        return this.attachment;
    }

    public final String getElement_type() {
        return this.element_type;
    }

    public final String getName() {
        return this.name;
    }
}
