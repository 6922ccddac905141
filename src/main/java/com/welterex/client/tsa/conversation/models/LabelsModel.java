/*
 * Holds label names; Jackson writes it as an object with one labels array.
 */
package com.welterex.client.tsa.conversation.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LabelsModel {

    private List<String> labels;
}
