/*
 * Maps a MIME content type to a file extension, using a fixed table of common image, audio, video,
 * text, document and spreadsheet types.
 */
package com.welterex.utils;

import java.util.Map;

public class FileUtils {

    /**
     * Keys are lowercase types without parameters, matching the normalised lookup.
     */
    private static final Map<String, String> EXTENSIONS = Map.ofEntries(
            Map.entry("image/jpeg", ".jpg"),
            Map.entry("image/png", ".png"),
            Map.entry("image/gif", ".gif"),
            Map.entry("image/webp", ".webp"),
            Map.entry("audio/ogg", ".ogg"),
            Map.entry("audio/mpeg", ".mp3"),
            Map.entry("audio/mp4", ".m4a"),
            Map.entry("video/mp4", ".mp4"),
            Map.entry("application/pdf", ".pdf"),
            Map.entry("text/plain", ".txt"),
            Map.entry("application/msword", ".doc"),
            Map.entry("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"),
            Map.entry("application/vnd.ms-excel", ".xls"),
            Map.entry("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx")
    );

    /**
     * Parameters such as "; charset=UTF-8" are ignored. Unknown types return null.
     */
    public static String getExtensionFromContentType(String contentType) {
        // Only the part before the first semicolon is used: "Image/PNG; charset=x" becomes
        // "image/png" and so ".png". A null contentType throws NullPointerException.
        String type = contentType.split(";")[0].trim().toLowerCase();
        return EXTENSIONS.get(type);
    }
}
