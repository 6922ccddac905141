/*
 * Declares the two ways of posting a message to a TSA conversation, as a text body or as file
 * bytes with an optional caption, each answering with the parsed callback in a Mono.
 */
package com.welterex.client.tsa.message.service;

import com.welterex.tsa.data.FileDownloadMeta;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;
import com.welterex.tsa.models.conversation.TextMessage;

import reactor.core.publisher.Mono;

public interface TsaMessageService {
    public Mono<CallbackTsaMessage> sendMessageToTSA(TextMessage data, String conversationId, String accountId);

    public Mono<CallbackTsaMessage> sendMultipartMessageToTSA(FileDownloadMeta data, String conversationId, String caption, String accountId);
}
