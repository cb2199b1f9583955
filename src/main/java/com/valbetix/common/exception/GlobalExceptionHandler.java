package com.valbetix.common.exception;

import com.valbetix.common.result.Result;

import javax.validation.ConstraintViolationException;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a blank required parameter with code 400 and the message of its @NotBlank.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(ConstraintViolationException.class)
    public Result<Void> handleConstraintViolation(ConstraintViolationException e) {
        // Only the first violation is reported; with several blank parameters, which one comes
        // first depends on set order.
        return Result.error(400, e.getConstraintViolations().iterator().next().getMessage());
    }
}
