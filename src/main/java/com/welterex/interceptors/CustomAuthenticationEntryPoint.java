/*
 * Answers unauthenticated requests with 401 and a JSON ApiResponse body that holds the status and
 * the exception message. Its static write also serves the 403 handler.
 */
package com.welterex.interceptors;

import com.welterex.utils.ApiResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Answers an unauthenticated request with 401 and an ApiResponse body.
 */
@Component
public class CustomAuthenticationEntryPoint implements ServerAuthenticationEntryPoint {

    private final ObjectMapper objectMapper;

    public CustomAuthenticationEntryPoint(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> commence(ServerWebExchange exchange, AuthenticationException ex) {
        return write(exchange, objectMapper, HttpStatus.UNAUTHORIZED, ex.getMessage());
    }

    /**
     * Sets the status and content type before writing, because headers can no longer change once
     * the body is committed. The returned Mono ends in an error if Jackson cannot serialize the
     * body.
     */
    static Mono<Void> write(ServerWebExchange exchange, ObjectMapper objectMapper, HttpStatus status, String message) {
        exchange.getResponse().setStatusCode(status);
        exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
        try {
            // For status 401 and message m, Jackson writes an object whose status is 401 and whose
            // error is m.
            byte[] body = objectMapper.writeValueAsBytes(ApiResponse.error(status.value(), message));
            return exchange.getResponse().writeWith(Mono.just(exchange.getResponse().bufferFactory().wrap(body)));
        } catch (JsonProcessingException e) {
            // Hands the serialization failure down the reactive chain instead of throwing it.
            return Mono.error(e);
        }
    }
}
