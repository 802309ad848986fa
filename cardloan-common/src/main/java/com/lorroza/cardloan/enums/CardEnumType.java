/*
 * Maps card types between Face's numeric codes and WeiJie's names. ofCode finds the constant for a
 * Face code, and getValue gives the name to send on.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 卡片类型: code is Face's, value is WeiJie's.
 */
public enum CardEnumType {
    CREDIT("1", "CREDIT"), // 信用卡
    SECURITY("2", "DEBIT") // 储蓄卡
    ;
    private String code;
    private String value;

    CardEnumType(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据Face卡片类型code获取对象
     */
    public static Optional<CardEnumType> ofCode(String code) {
        // An unknown code such as "3" gives an empty Optional. A null code throws
        // NullPointerException, because equals is called on the code itself.
        return Arrays.stream(CardEnumType.values()).filter(cardEnumType -> code.equals(cardEnumType.code)).findAny();
    }
}
