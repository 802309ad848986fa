/*
 * Unchecked error that carries the API's name and a code that is always
 * ErrorCode.THIRD_SERVER_ERROR, whatever the message.
 */
package com.lorroza.cardloan.exceptions;

import com.lorroza.cardloan.constants.ErrorCode;

/**
 * Face could not be reached.
 */
public class FaceException extends RuntimeException {
    private final String name;
    private final int code;

    public FaceException(String message, String name) {
        super(message);
        this.name = name;
        // Unlike WeijieException, no message selects a different code here.
        this.code = ErrorCode.THIRD_SERVER_ERROR;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
