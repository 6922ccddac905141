package com.welterex.utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the error answers: the HTTP status and what went wrong.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiResponse<T> {

    private int status;
    private T error;

    public static <T> ApiResponse<T> error(int status, T error) {
        return new ApiResponse<>(status, error);
    }
}
