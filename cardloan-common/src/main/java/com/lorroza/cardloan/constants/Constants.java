/*
 * Holds the default UTF-8 charset and the names of the HTTP fields. The private constructor blocks
 * instantiation, so these members are only reached statically, for example Constants.SIGN_KEY.
 */
package com.lorroza.cardloan.constants;

import java.nio.charset.Charset;

/**
 * 常量
 */

public final class Constants {
    private Constants() {}
    /**
     * 默认编码
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * HTTP 字段
     */
    public static final String SIGN_KEY = "sign";
    public static final String SIGN_TYPE = "signType";
    public static final String BIZ_DATA = "bizData";
    public static final String BIZ_ENC = "bizEnc";
    public static final String DES_KEY = "desKey";
    public static final String APP_ID = "appId";
    public static final String VERSION = "version";
    public static final String TIMESTAMP = "timestamp";
}
