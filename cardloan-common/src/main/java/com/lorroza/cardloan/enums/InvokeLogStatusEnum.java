/*
 * Holds the status of a recorded call, as byte codes 0 to 3 with descriptions.
 */
package com.lorroza.cardloan.enums;

public enum  InvokeLogStatusEnum {
    NotReady((byte)0,"未调用"),
    Processing((byte)1,"调用中"),
    Fail((byte)2,"调用失败"),
    Success((byte)3,"调用成功");

    public byte code;
    public String desc;
    private InvokeLogStatusEnum(byte code,String desc) {
        this.code=code;
        this.desc=desc;
    }
}
