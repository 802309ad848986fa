/*
 * Pairs numeric response codes with the Chinese messages shown for them. Each code constant has a
 * matching _MSG string, except INTERNAL_SERVER_ERROR_MSG, which has no code. Codes 410 and 411
 * cover third-party server errors and malformed partner responses. Codes 4000xx cover request
 * checks and order rules: signature, missing fields, wrong values, card binding and order state.
 */
package com.lorroza.cardloan.constants;

/**
 * 响应码
 */
public class ErrorCode {

    /**
     * 第三方服务器错误
     */
    public static final int THIRD_SERVER_ERROR = 410;
    /**
     * Code 410 shows only a generic system-error text, not the remote cause.
     */
    public static final String THIRD_SERVER_ERROR_MSG = "系统异常";

    /**
     * 内部服务器异常
     */
    public static final String INTERNAL_SERVER_ERROR_MSG = "服务器异常";

    /**
     * 蔚捷响应数据格式有误
     */
    public static final int WEIJIE_RESP_ERROR = 411;
    /**
     * Unlike 410, this text states the actual problem, a badly formatted partner response.
     */
    public static final String WEIJIE_RESP_ERROR_MSG = "蔚捷响应数据格式有误";

    /**
     * 签名错误
     */
    public static final int SIGN_WRONG = 400001;
    public static final String SIGN_WRONG_MSG = "签名错误";

    /**
     * 业务数据为空
     */
    public static final int BIZ_DATA_NULL = 400002;
    /**
     * Codes 400002 to 400012 each flag one required value left empty: business data, desKey, order
     * number, bank card, bank name, user name, card type, mobile, ID number, client type and SMS
     * code.
     */
    public static final String BIZ_DATA_NULL_MSG = "业务数据为空";

    /**
     * 业务密钥desKey为空
     */
    public static final int DES_KEY_NULL = 400003;
    public static final String DES_KEY_NULL_MSG = "desKey为空";

    /**
     * 业务参数-订单编号为空
     */
    public static final int ORDER_NO_NULL = 400004;
    public static final String ORDER_NO_NULL_MSG = "订单编号不能为空";

    /**
     * 业务参数-银行卡不能为空
     */
    public static final int BANK_CARD_NULL = 400005;
    public static final String BANK_CARD_NULL_MSG = "银行卡不能为空";

    /**
     * 业务参数-开户行为空
     */
    public static final int BANK_NAME_NULL = 400006;
    public static final String BANK_NAME_NULL_MSG = "开户行不能为空";

    /**
     * 业务参数-用户姓名为空
     */
    public static final int USER_NAME_NULL = 400007;
    public static final String USER_NAME_NULL_MSG = "用户姓名不能为空";

    /**
     * 业务参数-银行卡类型为空
     */
    public static final int BANK_CARD_TYPE_NULL = 400008;
    public static final String BANK_CARD_TYPE_NULL_MSG = "卡片类型不能为空";

    /**
     * 业务参数-手机号为空
     */
    public static final int MOBILE_NULL = 400009;
    public static final String MOBILE_NULL_MSG = "手机号不能为空";

    /**
     * 业务参数-身份证号为空
     */
    public static final int ID_CARD_NULL = 400010;
    public static final String ID_CARD_NULL_MSG = "身份证号不能为空";

    /**
     * 业务参数-客户端类型为空
     */
    public static final int CLIENT_TYPE_NULL = 400011;
    public static final String CLIENT_TYPE_NULL_MSG = "客户端类型不能为空";

    /**
     * 业务参数-短信验证码为空
     */
    public static final int SMS_VERIFY_CODE_NULL = 400012;
    public static final String SMS_VERIFY_CODE_NULL_MSG = "短信验证码不能为空";

    /**
     * 订单编号有误
     */
    public static final int ORDER_NO_WRONG = 400013;
    /**
     * Codes 400013 and 400014 cover an order number that is present but wrong, or whose order has
     * not yet been submitted. A missing order number is 400004 instead.
     */
    public static final String ORDER_NO_WRONG_MSG = "订单编号有误";

    /**
     * 该订单尚未进件
     */
    public static final int ORDER_NO_NOT_IN_WRONG = 400014;
    public static final String ORDER_NO_NOT_IN_WRONG_MSG = "该订单尚未进件";

    /**
     * 信用卡已经绑定
     */
    public static final int CREDIT_CARD_ALREADY_BINDED_WRONG = 400015;
    /**
     * Codes 400015 and 400016 reject binding a credit or deposit card when one is already bound.
     * The opposite case, no credit card bound yet, is 400030, placed outside the sequence.
     */
    public static final String CREDIT_CARD_ALREADY_BINDED_WRONG_MSG = "您已绑定信用卡";

    /**
     * 储蓄卡已绑定
     */
    public static final int DEPOSIT_CARD_ALREADY_BINDED_WRONG = 400016;
    public static final String DEPOSIT_CARD_ALREADY_BINDED_WRONG_MSG = "您已绑定储蓄卡";

    /**
     * 信用卡尚未绑定
     */
    public static final int CREDIT_CARD_NOT_ALREADY_BINDED_WRONG = 400030;
    public static final String CREDIT_CARD_NOT_ALREADY_BINDED_WRONG_MSG = "请先绑定信用卡";


    /**
     * IMEI_NULL takes 400017, the next number after 400016, and its message reads "device number
     * cannot be empty".
     */
    public static final int IMEI_NULL = 400017;
    public static final String IMEI_NULL_MSG = "设备号不能为空";

    /**
     * 订单状态为空
     */
    public static final int ORDER_STATUS_NULL = 400018;
    public static final String ORDER_STATUS_NULL_MSG = "订单状态不能为空";

    /**
     * 订单状态更新时间为空
     */
    public static final int ORDER_STATUS_UPDATE_TIME_NULL = 400019;
    /**
     * Codes 400018 and 400019 flag a missing order status and a missing status update time, which
     * are two separate checks.
     */
    public static final String ORDER_STATUS_UPDATE_TIME_NULL_MSG = "订单状态-更新时间不能为空";

    /**
     * 拉取订单补充信息失败（身份证正反照）
     */
    public static final int ID_CARD_REQ_ERR = 400020;
    public static final String ID_CARD_REQ_ERR_MSG = "拉取订单补充信息失败（身份证正反照）";

    /**
     * 重试次数超出上限
     */
    public static final int RETRY_LIMITED = 400021;
    /**
     * Code 400021 only names the retry-limit failure; no limit value is defined here.
     */
    public static final String RETRY_LIMITED_MSG = "重试次数超出上限";

    /**
     * 订单不存在
     */
    public static final int ORDER_NOT_EXISTS = 400022;
    public static final String ORDER_NOT_EXISTS_MSG = "订单不存在";

    /**
     * 金额不能为空
     */
    public static final int LOAN_AMOUNT_NOT_EXISTS = 400023;
    public static final String LOAN_AMOUNT_NOT_EXISTS_MSG = "金额不能为空";

    /**
     * 期数不能为空
     */
    public static final int LOAN_TERM_NOT_EXISTS = 400024;
    public static final String LOAN_TERM_NOT_EXISTS_MSG = "期数不能为空";


    /**
     * 卡片类型有误
     */
    public static final int BANK_CARD_TYPE_ERROR = 400025;
    /**
     * Codes 400025 and 400026 cover a card type or bank that is given but not accepted, unlike the
     * empty-value codes 400005 to 400008.
     */
    public static final String BANK_CARD_TYPE_ERROR_MSG = "卡片类型有误";


    /**
     * 开户行不支持
     */
    public static final int BANK_NAME_NOT_SUPPORT = 400026;
    public static final String BANK_NAME_NOT_SUPPORT_MSG = "本平台暂不支持此卡种";


    /**
     * 当前状态不允许推送订单
     */
    public static final int ORDER_INIT_ERR = 400027;
    /**
     * The message for 400027 tells the user to bind a card first, because the current status does
     * not allow pushing the order.
     */
    public static final String ORDER_INIT_ERR_MSG = "请先绑卡，当前状态不允许推送订单";

    /**
     * 注册手机号为空
     */
    public static final int REGISTER_MOBILE_NULL = 400028;
    public static final String REGISTER_MOBILE_NULL_MSG = "注册手机号不能为空";

    /**
     * 协议请求参数为空
     */
    public static final int AGREEMENTS_PARAM_NULL = 400029;
    /**
     * Code 400029 is the last in file order, but 400030 appears earlier beside the card-binding
     * codes, so the next free code is 400031.
     */
    public static final String AGREEMENTS_PARAM_NULL_MSG = "请求参数不能为空";
}
