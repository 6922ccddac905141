/*
 * Jackson-bound wrapper that holds one nested Inbox under the key inbox; a null inbox is left out
 * of written JSON, and unknown keys are skipped when reading.
 */
package com.welterex.tsa.data.inbox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties (ignoreUnknown = true)
public class ContactInboxes {
    private Inbox inbox;

    @JsonProperty ("inbox")
    public Inbox getInbox() {
        return inbox;
    }

    // The setter carries the same key as the getter, so reading and writing use one JSON name.
    @JsonProperty ("inbox")
    public void setInbox(Inbox inbox) {
        this.inbox = inbox;
    }
}
