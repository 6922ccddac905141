package com.welterex.exceptions;

import org.springframework.http.HttpStatus;

/**
 * Runtime error that carries the HTTP status GlobalExceptionHandler answers with.
 */
public class CustomException extends RuntimeException {

    private final HttpStatus httpStatus;

    public CustomException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
