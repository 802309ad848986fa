/*
 * Lists each remote call made by the lending flow, with a numeric id, a display name, a request
 * path and the Belong side that serves it. valueOf(long) finds an entry by id, and
 * findByBelongAndUri finds it by side and path. Most steps come in pairs, one entry for
 * Belong.Local and one for another side, often with the same path, so a lookup by path alone can
 * be ambiguous. needRetry is true for just the three Belong.Face push entries.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ApiInfoEnum {
    /**
     * The Local and WeiJie entries here share one path and differ only in belong, so a path lookup
     * must also name the side.
     */
    LocalCheckUser(0x1,"准入","/api/xdjl/user/v1.0/admittance",Belong.Local), //流量平台准入接口
    WeiJieCheckUser(0x2,"准入","/api/xdjl/user/v1.0/admittance",Belong.WeiJie), //虹飞准入接口
    LocalPreLoan(0x3,"绑卡发短信","/api/xdjl/intoPiece/v1.0/preLoan",Belong.Local), //流量平台绑卡发短信
    WeiJiePreLoan(0x4,"绑卡发短信","/api/xdjl/intoPiece/v1.0/preLoan",Belong.WeiJie), //虹飞绑卡发短信
    LocalAddBoundCard(0x5,"确认绑卡","/api/xdjl/intoPiece/v1.0/addBoundCard",Belong.Local), //流量平台绑卡确认
    WeiJieAddBoundCard(0x6,"确认绑卡","/api/xdjl/intoPiece/v1.0/addBoundCard",Belong.WeiJie), //虹飞绑卡确认
    LocalFindPlatformBank(0x7,"查询银行列表","/api/xdjl/intoPiece/v1.0/findPlatformBank",Belong.Local), //查询银行列表
    WeiJieFindPlatformBank(0x8,"查询银行列表","/api/xdjl/intoPiece/v1.0/findPlatformBank",Belong.WeiJie), //查询银行列表

    LocalLoanInit(0x9,"进件基本信息接口","/order/init",Belong.Local), //流量平台进件基本信息接口
    FaceIdCard(0xa,"拉取补充信息接口","/v1/sources/idcard-images",Belong.Face), //旷视方拉取补充信息接口

    WeiJieSaveContact(0xb,"保存联系人信息","/api/xdjl/intoPiece/v1.0/saveContacts",Belong.WeiJie), //保存联系人信息
    WeiJieSaveFaceInfo(0xc,"保存face信息","/api/xdjl/intoPiece/v1.0/saveFaceDetection",Belong.WeiJie), //保存face信息
    WeiJieDetailedCallList(0xd,"上传通话详单","/api/xdjl/intoPiece/v1.0/savePhoneCall2",Belong.WeiJie), //保存通话详单
    WeiJieConfirmApply(0xe,"确认申请下单","/api/xdjl/intoPiece/v1.0/confirmApply",Belong.WeiJie), //保存完确认下单接口

    LocalFindLoanResult(0xf,"拉取审批结论接口","/api/xdjl/intoPiece/v1.0/findLoanResult",Belong.Local), // 流量平台拉取审批结论接口
    WeiJieFindLoanResult(0x10,"拉取审批结论接口","/api/xdjl/intoPiece/v1.0/findLoanResult",Belong.WeiJie), // 虹飞拉取审批结论接口

    LocalPushLoanResult(0x11,"推送审批结论接口","/flow/user/pushLoanResult",Belong.Local), //流量平台推送审批结论
    /**
     * The five-argument constructor sets needRetry to true for this entry; the four-argument one
     * leaves it false.
     */
    FacePushLoanResult(0x12,"推送审批结论接口","/v1/sinks/order-approvals",Belong.Face,true), //旷视方推送审批结论

    LocalFindOrderStatus(0x13,"拉取订单状态接口","/api/xdjl/intoPiece/v1.0/orderStatus",Belong.Local),  //查询订单状态接口
    WeiJieFindOrderStatus(0x14,"拉取订单状态接口","/api/xdjl/intoPiece/v1.0/orderStatus",Belong.WeiJie),  //查询订单状态接口

    LocalPushOrderStatus(0x15,"推送订单状态接口","/flow/user/pushOrderStatus",Belong.Local),  //推送订单状态接口
    FacePushOrderStatus(0x16,"推送订单状态接口","/v1/sinks/order-statuses",Belong.Face,true),  //推送订单状态接口

    LocalFindOrderRecords(0x17,"拉取还款计划接口","/api/xdjl/order/v1.0/orderRecords",Belong.Local), //查询还款计划接口
    /**
     * Same step as the entry above, but the WeiJie path uses the intoPiece segment where the Local
     * path uses order, so the two paths differ here.
     */
    WeiJieFindOrderRecords(0x18,"拉取还款计划接口","/api/xdjl/intoPiece/v1.0/orderRecords",Belong.WeiJie), //查询还款计划接口

    LocalPushOrderRecords(0x19,"推送还款计划接口","/flow/user/pushOrderRecords",Belong.Local),  //推送还款计划接口
    FacePushOrderRecords(0x1a,"推送还款计划接口","/v1/sinks/repayments",Belong.Face,true),  //推送还款计划接口

    LocalRepaymentTrial(0x1b,"试算","/order/intoPiece/v1.0/repaymentTrial",Belong.Local),  //试算接口
    WeiJieRepaymentTrial(0x1c,"试算","/api/xdjl/intoPiece/v1.0/repaymentTrial",Belong.WeiJie),  //试算接口

    LocalConfirmLoan(0x1d,"确认要款","/order/intoPiece/v1.0/confirmLoan",Belong.Local),  //确认要款接口
    WeiJieConfirmLoan(0x1e,"确认要款","/api/xdjl/intoPiece/v1.0/confirmLoan",Belong.WeiJie),  //确认要款接口

    LocalFindLoanAgreements(0x1f,"查看合同","/order/intoPiece/v1.0/findLoanAgreements",Belong.Local),  //查看合同接口
    WeiJieFindLoanAgreements(0x20,"查看合同","/api/xdjl/intoPiece/v1.0/findLoanAgreements",Belong.WeiJie),  //查看合同接口


    ;

    /**
     * These fields are public and not final, so callers read them directly, and any write changes
     * the shared constant for every user.
     */
    public long id;
    public String name;
    public String uri;
    public Belong belong;
    public boolean needRetry;

    /**
     * Names the side that owns an endpoint, with an int code of 0, 1 or 2 and a display name.
     */
    public enum Belong {
        Local(0x0,"流量平台"),WeiJie(0x1,"虹飞"),Face(0x2,"旷视");
        public int code;
        public String name;
        private Belong(int code,String name) {
            this.code=code;
            this.name=name;
        }
    }

    /**
     * Used by every entry except the three Belong.Face push entries, and sets needRetry to false.
     */
    private ApiInfoEnum(long id,String name,String uri,Belong belong) {
        this.id=id;
        this.name=name;
        this.uri=uri;
        this.belong=belong;
        this.needRetry=false;
    }

    private ApiInfoEnum(long id,String name,String uri,Belong belong,boolean needRetry) {
        this.id=id;
        this.name=name;
        this.uri=uri;
        this.belong=belong;
        this.needRetry=needRetry;
    }

    /**
     * Overloads the generated valueOf(String) and matches on id instead of on the constant name.
     * The ids run from 0x1 to 0x20 without repeats, so at most one constant matches, and an id
     * outside that range such as 0 gives an empty Optional.
     */
    public static Optional<ApiInfoEnum> valueOf(long id) {
        return Arrays.stream(ApiInfoEnum.values()).filter(apiInfoEnum->{
            if (apiInfoEnum.id==id) {
                return true;
            }
            return false;
        }).findAny();
    }

    /**
     * In the shown entries each (belong, uri) pair is unique, so at most one constant matches.
     */
    public static Optional<ApiInfoEnum> findByBelongAndUri(Belong belong,String uri) {
        return Arrays.stream(ApiInfoEnum.values()).filter(apiInfoEnum -> {
            // The path is compared ignoring case. A null uri matches nothing, because
            // equalsIgnoreCase(null) is false, and so does a null belong, because every entry has
            // one.
            if (apiInfoEnum.belong==belong&&apiInfoEnum.uri.equalsIgnoreCase(uri)) {
                return true;
            }
            return false;
        }).findAny();
    }
}
