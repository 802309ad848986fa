package com.lorroza.cardloan.service;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;

import java.util.List;

/**
 * Persistence steps of the loan flow: invoke logs, users and orders. Saves take the related
 * entities together. checkInvokeRetry returns the invokes of an order that need another attempt.
 */
public interface FlowService {

    /**
     * save invoke & invokes
     * @param invoke
     * @param invokes
     */
    void saveInvokes(InvokeLogEntity invoke, List<InvokeLogEntity> invokes);

    /**
     * save order & user
     * @param user
     * @param userOrder
     */
    void saveUserAndOrder(UserEntity user, UserOrderEntity userOrder);

    /**
     * find order by orderNo
     */
    UserOrderEntity findOrderByOrderNo(String orderNo);

    /**
     * save order
     */
    void saveOrder(UserOrderEntity userOrder);

     /**
     * find invoke by orderNo & apiId
     */
    InvokeLogEntity findInvokeByOrderNoAndApiId(String orderNo, Long id);

    /**
     * check the invoke that need retry
     * @param userOrder
     * @param apiInfoEnum
     * @return
     */
    List<InvokeLogEntity> checkInvokeRetry(UserOrderEntity userOrder, ApiInfoEnum apiInfoEnum);
}
