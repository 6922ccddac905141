/*
 * Row of t_file keyed by a UUID that the caller supplies through FileDAO.insertNewFile. Files are
 * fetched by name, and toString leaves out the data bytes.
 */
package com.welterex.tsa.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Data;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("t_file")
public class TFile {

    @Id
    private UUID id;
    private String name;
    private String contentType;
    @ToString.Exclude
    private byte[] data;
    private LocalDateTime createdAt;
}
