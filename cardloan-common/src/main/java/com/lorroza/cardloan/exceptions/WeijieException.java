package com.lorroza.cardloan.exceptions;

import com.lorroza.cardloan.constants.ErrorCode;

/**
 * WeiJie could not be reached (410) or answered in a form that cannot be read (411).
 */
public class WeijieException extends RuntimeException {
    private final String name;
    private final int code;

    public WeijieException(String message, String name) {
        super(message);
        this.name = name;
        this.code = ErrorCode.WEIJIE_RESP_ERROR_MSG.equals(message) ? ErrorCode.WEIJIE_RESP_ERROR : ErrorCode.THIRD_SERVER_ERROR;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
