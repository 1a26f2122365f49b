/*
 * Carries a system message that adds only a text body to the inherited attachment list. Cloning,
 * equality and hashing each run the base-class step first and then handle body.
 */
package com.velrodor.messenger.sync.dtos;

public class MessageTypeSystemDTO extends MessageTypedDTO {

    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.MessageTypeSystemDTO";
    private static final long serialVersionUID = 1L;
    public String body;


    public MessageTypeSystemDTO() {
        super();
        CRUDOperation = "U";
    }

    public MessageTypeSystemDTO newEmptyTypedDTO() {
        return new MessageTypeSystemDTO();
    }

    public MessageTypeSystemDTO deepClone() {
        MessageTypeSystemDTO dto = new MessageTypeSystemDTO();
        // The base step rebuilds attachment_list for the clone. body is shared by reference, which
        // works because String is immutable.
        super.deepClone(dto);
        dto.body = this.body;
        return dto;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base check compares attachment_list, so two system messages are equal only when both
        // their attachments and their body match.
        if (!super.equals(o)) return false;

        MessageTypeSystemDTO that = (MessageTypeSystemDTO) o;

        return body != null ? body.equals(that.body) : that.body == null;

    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (body != null ? body.hashCode() : 0);
        return result;
    }

    public String toString() {
        // The text also includes CRUDOperation and attachment_list alongside body.
        return "MessageTypeImDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", body='" + body + '\'' +
                ", attachment_list=" + attachment_list +
                '}';
    }

}
