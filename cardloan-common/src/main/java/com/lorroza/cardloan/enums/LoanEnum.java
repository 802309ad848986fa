/*
 * Lists loan order stages with int codes 0x01 to 0x0b. In order, each code is one more than the
 * constant's ordinal, so order_status5 has code 5.
 */
package com.lorroza.cardloan.enums;

public enum LoanEnum {
    order_init(0x01,"初始化"),
    order_credit_card_binded(0x02,"绑信用卡"),
    order_deposit_card_binded(0x03,"绑储蓄卡"),
    order_card_bind_success(0x04,"绑卡成功"),
    order_status5(0x05,"保存联系人信息"),
    order_status6(0x06,"保存face信息"),
    order_status7(0x07,"上传通话详单"),
    order_status8(0x08,"确认下单"),
    order_status9(0x09,"进件中"),
    order_status10(0x0a,"进件通过"),
    order_status11(0x0b,"进件不通过"),
    ;

    public int code;
    public String name;
    private LoanEnum(int code,String name) {
        this.code=code;
        this.name=name;
    }
}
