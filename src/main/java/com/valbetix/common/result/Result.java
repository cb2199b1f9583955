/*
 * Gives every endpoint one envelope: success fixes code 200 and message "success" around the
 * payload, while error carries the caller's code and message and leaves data null.
 */
package com.valbetix.common.result;

import lombok.Data;

/**
 * The response body of every endpoint.
 */
@Data
public class Result<T> {
    private Integer code;
    private String message;
    private T data;

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> error(Integer code, String message) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
