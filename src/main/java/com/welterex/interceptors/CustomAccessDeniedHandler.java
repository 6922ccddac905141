/*
 * Answers requests refused for lack of rights with 403 and a JSON ApiResponse body. It reuses the
 * writer of CustomAuthenticationEntryPoint, so both failure answers share one shape.
 */
package com.welterex.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.server.authorization.ServerAccessDeniedHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Answers a request without the needed rights with 403 and an ApiResponse body.
 */
@Component
public class CustomAccessDeniedHandler implements ServerAccessDeniedHandler {

    private final ObjectMapper objectMapper;

    public CustomAccessDeniedHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, AccessDeniedException denied) {
        // The refusal message becomes the error field. write is package-private, so this handler
        // must stay in the same package as the entry point.
        return CustomAuthenticationEntryPoint.write(exchange, objectMapper, HttpStatus.FORBIDDEN, denied.getMessage());
    }
}
