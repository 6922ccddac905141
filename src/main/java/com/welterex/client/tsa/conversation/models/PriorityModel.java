/*
 * Holds one priority text, written as an object with one priority field.
 */
package com.welterex.client.tsa.conversation.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PriorityModel {

    private String priority;
}
