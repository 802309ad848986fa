/*
 * Pairs each contact relationship with a string code "0" to "5" and an English label. ofCode turns
 * a received code back into a relationship.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 联系人关系
 **/
public enum ContactEnum {
    PARENT("0","parent"), // 父母
    CHILDREN("1","children"), // 子女
    SPOUSE("2","spouse"), // 配偶
    COLLEAGUE("3","colleague"), // 同事
    FRIEND("4","friend"), // 朋友
    RELATIVES("5","relatives") // 亲属
    ;
    /**
     * The code is held as a String, not an int, so lookups must pass text such as "2" to get
     * SPOUSE.
     */
    private String code;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    ContactEnum(String code,String value) {
        this.code=code;
        this.value=value;
    }

    /**
     * 根据联系人code获取对象
     */
    public static Optional<ContactEnum> ofCode(String code) {
        return Arrays.stream(ContactEnum.values()).filter(contactEnum->{
            // The match is exact; "6" gives an empty Optional, and a null code throws
            // NullPointerException because equals is called on it.
            if (code.equals(contactEnum.code)) {
                return true;
            }
            return false;
        }).findAny();
    }
}
