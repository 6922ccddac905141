/*
 * Holds five optional social-network values as plain strings, bound by Jackson to same-named JSON
 * keys, with Lombok generating accessors, equality and both constructors.
 */
package com.welterex.tsa.data.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown keys are skipped on read, and null fields are dropped on write, so partial objects
 * produce no empty entries.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SocialProfiles {
    @JsonProperty("github")
    private String github;
    
    @JsonProperty("twitter")
    private String twitter;
    
    @JsonProperty("facebook")
    private String facebook;
    
    @JsonProperty("linkedin")
    private String linkedin;
    
    @JsonProperty("instagram")
    private String instagram;
}
