/*
 * Turns exceptions raised by controllers, including error signals from their returned Monos, into
 * ApiResponse error bodies with a matching HTTP status. Spring picks the handler whose declared
 * exception type is closest to the one thrown. So the Exception handler only covers what none of
 * the more specific handlers match.
 */
package com.welterex.interceptors;

import com.welterex.exceptions.CustomException;
import com.welterex.utils.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleValidationExceptions(WebExchangeBindException ex) {
        // Keeps one message per field name; if a field has several violations, the last one put
        // into the map wins.
        Map<String, String> errors = new HashMap<>();
        ex.getBindingResult().getAllErrors().forEach(error -> {
            String fieldName = ((FieldError) error).getField();
            String errorMessage = error.getDefaultMessage();
            errors.put(fieldName, errorMessage);
        });

        // Validation failures are reported with status 406 and the field-to-message map as the
        // error payload.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.NOT_ACCEPTABLE.value(), errors);
        return Mono.just(new ResponseEntity<>(response, HttpStatus.NOT_ACCEPTABLE));
    }

    @ExceptionHandler(Exception.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(Exception ex, ServerWebExchange exchange) {
        // Logs the full stack trace but sends the client only a generic message, so exception
        // details do not appear in the response body.
        log.error("ERROR", ex);
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    @ExceptionHandler(RuntimeException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(RuntimeException ex, ServerWebExchange exchange) {
        log.error("ERROR", ex);
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(CustomException ex, ServerWebExchange exchange) {
        // Status and message are taken from the exception itself. Unlike the generic handlers,
        // this one logs nothing.
        ApiResponse<Object> response = ApiResponse.error(ex.getHttpStatus().value(), ex.getMessage());
        return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
    }

    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAsyncRequestTimeoutException(ServerWebExchange exchange) {
        // No exception parameter is declared because only the type matters; the response is always
        // 408 with a fixed message.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.REQUEST_TIMEOUT.value(), "La solicitud ha tardado demasiado tiempo en procesarse.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
    }


}
