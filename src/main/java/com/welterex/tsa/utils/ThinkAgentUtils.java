/*
 * Constant strings for message direction, content type, request type, channel and special message
 * texts, plus a fixed false flag for the private setting.
 */
package com.welterex.tsa.utils;

public class ThinkAgentUtils {
    public static final String INTEGRATION_NOT_ALLOWED = "INTEGRATION_NOT_ALLOWED";
    public static final String WHATSAPP = "whatsapp";
    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";
    /**
     * Ends mid-word, so only a containment or prefix check against upper-cased text would match
     * it.
     */
    public static final String MENSAJE_END_CONVERSATION = "POR FAVOR CALIFICA ESTA CONVERSACI";
    public static final String REQUEST_TYPE_TEXT = "message";
    public static final String CONTENT_TYPE_TEXT = "text";
    public static final String CONTENT_TYPE_FILE = "file";
    public static final String CONTENT_TYPE_AUDIO = "audio";
    public static final String CONTENT_TYPE_DOCUMENT = "document";
    public static final String FILE_CONTENT = "file";
    public static final String OUTGOING = "outgoing";
    public static final String INCOMING = "incoming";
    public static final String INPUT_CSAT = "input_csat";
    public static final String TEMPLATE = "template";
    public static final boolean PRIVATE = false;

    /**
     * Same values as the corresponding EventsUtils constants.
     */
    public static final String EVT_ENCUESTA_CREATED = "message_created";
    public static final String EVT_ENCUESTA_UPDATED = "message_updated";
}
