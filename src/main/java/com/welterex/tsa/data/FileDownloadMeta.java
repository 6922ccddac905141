/*
 * Name, content type and bytes of a file; toString leaves the bytes out.
 */
package com.welterex.tsa.data;

import lombok.Data;
import lombok.ToString;

@Data
public class FileDownloadMeta {

    private String name;
    private String contentType;
    @ToString.Exclude
    private byte[] data;
}
