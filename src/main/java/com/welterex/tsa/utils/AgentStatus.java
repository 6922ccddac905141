/*
 * String constants for the online and offline agent status values.
 */
package com.welterex.tsa.utils;

public class AgentStatus {
    public static final String AGENT_STATUS_ONLINE = "online";
    public static final String AGENT_STATUS_OFFLINE = "offline";
}
