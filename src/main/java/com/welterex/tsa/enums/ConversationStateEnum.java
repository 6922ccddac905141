/*
 * Defines three conversation validity states, each carrying a one-letter code that getState
 * returns.
 */
package com.welterex.tsa.enums;

/**
 * Validity state of a conversation.
 */
public enum ConversationStateEnum {
    VALID("V"),
    INVALID("I"),
    NOT_EXISTS("N");

    /**
     * One-letter code for each constant, set by the constructor.
     */
    private String state;

    ConversationStateEnum(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
