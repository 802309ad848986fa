/*
 * Gives the card-binding states codes 2 to 6. ofCode turns a received int code back into a state.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

public enum BindStatusEnum {
    /* needSendMsg==>发短信需要验证码，SmsWrong==>输入的短信验证码不正确，CardBinding==>绑卡中,CardBindedFail==>绑定失败,CardBindedSuccess==>绑定成功*/
    needSendMsg(0x2,"需要发送验证码"),SmsWrong(0x3,"输入的短信验证码不正确"),
    CardBinding(0x4,"绑卡中"),CardBindedSuccess(0x5,"绑定成功"),CardBindedFail(0x6,"绑定失败"),
    ;

    public int code;
    public String name;

    private BindStatusEnum(int code,String name) {
        this.code=code;
        this.name=name;
    }

    /**
     * 根据code查找对象
     */
    public static Optional<BindStatusEnum> ofCode(int code) {
        // The codes are distinct, so at most one state matches; codes 0, 1 and anything above 6
        // give an empty Optional.
        return Arrays.stream(BindStatusEnum.values()).filter(bindStatusEnum -> {
            if (code==bindStatusEnum.code) {
                return true;
            }
            return false;
        }).findAny();
    }
}
