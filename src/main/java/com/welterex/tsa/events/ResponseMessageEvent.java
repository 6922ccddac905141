/*
 * Pairs an event type string with a CallbackTsaMessage, as a mutable value object that callers
 * build through a fluent builder. The builder collects both values and passes them to the
 * package-private constructor when build is called. Equality, hashing and toString all read
 * through the getters and treat a null field as a normal value.
 */
package com.welterex.tsa.events;

import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;

public class ResponseMessageEvent {

    private String eventType;
    private CallbackTsaMessage callbackTsaMessage;

    /**
     * Package-private, so code outside this package gets instances through builder() and then
     * build().
     */
    ResponseMessageEvent(String eventType, CallbackTsaMessage callbackTsaMessage) {
        this.eventType = eventType;
        this.callbackTsaMessage = callbackTsaMessage;
    }

    public static ResponseMessageEventBuilder builder() {
        return new ResponseMessageEventBuilder();
    }

    public String getEventType() {
        return this.eventType;
    }

    public CallbackTsaMessage getCallbackTsaMessage() {
        return this.callbackTsaMessage;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setCallbackTsaMessage(CallbackTsaMessage callbackTsaMessage) {
        this.callbackTsaMessage = callbackTsaMessage;
    }

    /**
     * Two instances are equal when both fields match, with null equal only to null; calling
     * canEqual on the other object keeps the result symmetric if a subclass narrows equality.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ResponseMessageEvent)) return false;
        final ResponseMessageEvent other = (ResponseMessageEvent) o;
        if (!other.canEqual(this)) return false;
        if (this.getEventType() == null ? other.getEventType() != null : !this.getEventType().equals(other.getEventType())) return false;
        if (this.getCallbackTsaMessage() == null ? other.getCallbackTsaMessage() != null : !this.getCallbackTsaMessage().equals(other.getCallbackTsaMessage()))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ResponseMessageEvent;
    }

    /**
     * A null field contributes 43, so with both fields null the result is (1 * 59 + 43) * 59 + 43
     * = 6061.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.getEventType() == null ? 43 : this.getEventType().hashCode());
        result = result * PRIME + (this.getCallbackTsaMessage() == null ? 43 : this.getCallbackTsaMessage().hashCode());
        return result;
    }

    /**
     * The message part is printed through its own toString, or as "null" when unset.
     */
    public String toString() {
        return "ResponseMessageEvent(eventType=" + this.getEventType() + ", callbackTsaMessage=" + this.getCallbackTsaMessage() + ")";
    }

    public static class ResponseMessageEventBuilder {
        private String eventType;
        private CallbackTsaMessage callbackTsaMessage;

        ResponseMessageEventBuilder() {
        }

        public ResponseMessageEventBuilder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public ResponseMessageEventBuilder callbackTsaMessage(CallbackTsaMessage callbackTsaMessage) {
            this.callbackTsaMessage = callbackTsaMessage;
            return this;
        }

        /**
         * Any field never set stays null, and each call makes a new instance from the builder's
         * current values, so one builder can produce several events.
         */
        public ResponseMessageEvent build() {
            return new ResponseMessageEvent(eventType, callbackTsaMessage);
        }

        public String toString() {
            return "ResponseMessageEvent.ResponseMessageEventBuilder(eventType=" + this.eventType + ", callbackTsaMessage=" + this.callbackTsaMessage + ")";
        }
    }
}
