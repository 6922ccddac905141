/*
 * Event name strings used to identify incoming event types. EVT_ENCUESTA_CREATED and
 * EVT_MESSAGE_CREATED share the value message_created, as do the two UPDATED constants, so a
 * string comparison cannot tell a survey event from a message event.
 */
package com.welterex.tsa.utils;

public class EventsUtils {
    public static final String EVT_ENCUESTA_CREATED = "message_created";
    public static final String EVT_ENCUESTA_UPDATED = "message_updated";
    public static final String EVT_CONTACT_CREATED = "contact_created";
    public static final String EVT_CONTACT_UPDATED = "contact_updated";
    public static final String EVT_MESSAGE_CREATED = "message_created";
    public static final String EVT_MESSAGE_UPDATED = "message_updated";
    public static final String EVT_CONVERSATION_CREATED = "conversation_created";
    public static final String EVT_CONVERSATION_UPDATED = "conversation_updated";
    public static final String EVT_NEW_MESSAGE_DELIVERED = "message_new_delivered";
    public static final String EVT_NEW_CONVERSATION_OPENED = "new_conversation_opened";
    public static final String EVT_IGNORE_INIT_MESSAGE = "ignoreInitMessage";
}
