/*
 * An empty interface that declares no members to implement.
 */
package com.welterex.tsa.service;

public interface ReAssignConversations {
}
