/*
 * Relates each bank's faceCode and display name to its weijieCode. ofFaceCode finds a bank by its
 * faceCode, and the weijieCode is then read from the returned constant.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 银行code值
 */
public enum BankCodeEnum {
    ICBC("ICBC", "工商银行", "01020000"),
    CMB("CMB", "招商银行", "03080000"),
    CCB("CCB", "建设银行", "01050000"),
    BOC("BOC", "中国银行", "01040000"),
    COMM("COMM", "交通银行", "03010000"),
    CEB("CEB", "光大银行", "03030000"),
    CIB("CIB", "兴业银行", "03090000"),
    CITIC("CITIC", "中信银行", "03020000"),
    GDB("GDB", "广发银行", "03060000"),
    HXB("HXB", "华夏银行", "03040000"),
    PINGAN("PINGAN", "平安银行", "03070000"),
    PSBC("PSBC", "邮政储蓄银行", "01000000"),
    SPDB("SPDB", "浦发银行", "03100000")
    ;
    /**
     * In every shown constant, faceCode is the same as the constant's name.
     */
    public String faceCode;
    public String faceName;
    public String weijieCode;

    BankCodeEnum(String faceCode, String faceName, String weijieCode) {
        this.faceCode = faceCode;
        this.faceName = faceName;
        this.weijieCode = weijieCode;
    }

    /**
     * 根据旷视银行编码查找对应银行
     * @param faceCode 旷视银行编码
     */
    public static Optional<BankCodeEnum> ofFaceCode(String faceCode) {
        // The comparison is exact and case sensitive, so "icbc" gives an empty Optional. Calling
        // it with null throws NullPointerException, because equals is called on the argument.
        return Arrays.stream(BankCodeEnum.values()).filter(bankCodeEnum -> {
            if (faceCode.equals(bankCodeEnum.faceCode)) {
                return true;
            }
            return false;
        }).findAny();
    }
}
