/*
 * Maps each contract to a (page, position) pair and the address of the page that shows it.
 * getAgreements looks a contract up by that pair, and each shown constant has a distinct pair.
 */
package com.lorroza.cardloan.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 合同信息
 **/
public enum AgreementsEnum {
    REGISTER_AGREEMENTS(2,1,"https://h5.example/loan-weixin/wxh5/index.html#user/registerProtocol"), //注册协议
    CREDIT_REPORT__AGREEMENTS(2,2,"https://h5.example/loan-weixin/wxh5/index.html#kuaishanloan/creditReport"), //征信授权协议
    LOAN_AGREEMENTS(3,1,"https://h5.example/loan-weixin/wxh5/index.html#product/loanContracthlx"),  //借款合同
    CONSULTING_SERVICE_AGREEMENTS(3,2,"https://h5.example/loan-weixin/wxh5/index.html#product/consultingService"),  //信息咨询服务合同
    JUNSHENG_AGREEMENTS(3,3,"http://t.cn/REuurC6"),  //投资咨询增值服务合同
    PROPERTY_INSURANCE_AGREEMENTS(3,4,"http://t.cn/REuu06v"),  //财产险合同
    ACCIDENTAL_INJURY_AGREEMENTS(3,5,"http://t.cn/REuuTsw")  //意外险合同


    ;
    /**
     * The page value groups contracts: page 2 holds the registration and credit authorisation
     * agreements, and page 3 holds the loan-stage contracts at positions 1 to 5.
     */
    private int contractPage;
    private int contractPos;
    private String contractReturnUrl;

    public int getContractPage() {
        return contractPage;
    }

    /**
     * Enum constants are shared across the JVM, so any setter call here changes what every later
     * getAgreements call sees for this constant.
     */
    public void setContractPage(int contractPage) {
        this.contractPage = contractPage;
    }

    public int getContractPos() {
        return contractPos;
    }

    public void setContractPos(int contractPos) {
        this.contractPos = contractPos;
    }

    public String getContractReturnUrl() {
        return contractReturnUrl;
    }

    public void setContractReturnUrl(String contractReturnUrl) {
        this.contractReturnUrl = contractReturnUrl;
    }

    AgreementsEnum(int page ,int pos,String url) {
        contractPage=page;
        contractPos=pos;
        contractReturnUrl=url;
    }

    /**
     * 根据page和pos获取对应协议
     */
    public static Optional<AgreementsEnum> getAgreements(int page,int pos) {
        // Scans every constant for an exact match on both page and position, so at most one
        // matches; for example (3,2) gives CONSULTING_SERVICE_AGREEMENTS and (2,3) gives an empty
        // Optional.
        return Arrays.stream(AgreementsEnum.values()).filter(agreement->{
            if (page==agreement.contractPage&&pos==agreement.contractPos){
                return true;
            }
            return false;
        }).findAny();
    }
}
