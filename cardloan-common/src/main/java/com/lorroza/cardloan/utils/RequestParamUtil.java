package com.lorroza.cardloan.utils;

import java.util.HashMap;
import java.util.Map;

public final class RequestParamUtil {

    private RequestParamUtil() {}

    /**
     * One string per parameter name; several values are joined with ",".
     */
    public static Map<String, String> buildArgs(Map<String, String[]> params) {
        Map<String, String> args = new HashMap<>();
        params.forEach((name, values) -> args.put(name, String.join(",", values)));
        return args;
    }
}
