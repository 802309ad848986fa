/*
 * Holds the fields of an apply confirmation, all as strings, including term, amount, location and
 * device details. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.lorroza.cardloan.dtos;

import lombok.Data;

@Data
public class ConfirmApply {
    private String userId;
    private String applyId;
    private String sourceOrderId;
    private String term;
    private String amount;
    private String premiumConfirm;
    private String lng;
    private String lat;
    private String ip;
    private String imei;
    private String clientType;
    private String notifyUrl;
    private String timestamp;
}
