/*
 * Conversation routing states, conversation status strings and Spanish user-facing messages,
 * shared as static fields.
 */
package com.welterex.tsa.utils;

public class StatusUtil {
    /**
     * These fields are public and not final, so any code can reassign them and every later reader
     * sees the new value.
     */
    public static String ST_NORMAL = "NORMAL";
    public static String ST_LHIA = "LHIA";
    public static String ST_ASESOR = "ASESOR";
    public static String ST_CAMPANA = "CAMPANA";
    public static String ST_THNIKAGENT = "THNIKAGENT";
    public static String ST_FINALIZAR = "FINALIZAR";
    public static String MSG_SOLICITUD_ASESOR = "Gracias por tu paciencia. Un asesor te atenderá en unos momentos.";
    public static String MSG_TEAM_NOT_ALLOWED = "Este mensaje no pudo ser enviado, por favor asignarle un equipo antes de reintentarlo";
    public static String MSG_CONVERSACION_CERRADA="No puedes volver a enviar mensajes a esta conversación.";
    public static String MSG_CONVERSACION_CADUCADA="Conversación caducada automáticamente por falta de gestión";
    /**
     * Conversation statuses are lower case, unlike the upper-case routing states above, so
     * comparisons must match that case.
     */
    public static String ST_CONVERSATION_OPEN="open";
    public static String ST_CONVERSATION_RESOLVED="resolved";
    public static String ST_CONVERSATION_CLOSED="closed";
}
