package com.lorroza.cardloan.exceptions;

/**
 * A request that cannot be served as sent; name is the API's name.
 */
public class ParamException extends RuntimeException {
    private final String name;
    private final int code;

    public ParamException(String name, int code, String message) {
        super(message);
        this.name = name;
        this.code = code;
    }

    public ParamException(String name, String message) {
        this(name, 400, message);
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
