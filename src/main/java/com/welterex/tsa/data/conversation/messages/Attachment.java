/*
 * One attachment of a message: the id of the message it belongs to, its file type and the URL of
 * its data. Null fields are left out when it is written.
 */
package com.welterex.tsa.data.conversation.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

    @JsonProperty("message_id")
    private Long messageId;

    @JsonProperty("file_type")
    private String fileType;

    @JsonProperty("data_url")
    private String dataUrl;
}
