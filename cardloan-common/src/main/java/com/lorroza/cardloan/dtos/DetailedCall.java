/*
 * Groups basic info, call records and a phone list under shared user, apply and order ids.
 */
package com.lorroza.cardloan.dtos;

import com.lorroza.cardloan.dtos.call.BasicInfo;
import com.lorroza.cardloan.dtos.call.CallDetail;
import lombok.Data;

import java.util.List;

@Data
public class DetailedCall {
    private String userId;
    private String applyId;
    private String sourceOrderId;
    private BasicInfo basic;
    private List<CallDetail> calls;
    private List<PhoneList> phoneList;
    private String deviceType;
    /**
     * A primitive int, so it reads 0 when unset.
     */
    private int phoneSum;
}
