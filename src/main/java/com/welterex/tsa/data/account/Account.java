/*
 * A TSA account reference with id and name. Jackson reads it and skips unknown fields, and
 * ContactEvent carries one.
 */
package com.welterex.tsa.data.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;
}
