/*
 * Contract for order and invoke-log persistence: order lookups by number and status, paged status
 * queries, invoke-log lookup by order, API and status, and saves. The saveLoanFlowInvokeLog
 * overloads take one log or many together with an order, while saveLoanFlowInvokeList takes logs
 * alone.
 */
package com.lorroza.cardloan.service;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface OrderService {

    UserOrderEntity findByOrderNoAndOrderStatus(String orderNo, int orderStatus);
    UserOrderEntity findByOrderNo(String orderNo);
    InvokeLogEntity saveInvokeLog(InvokeLogEntity invokeLog);
    UserOrderEntity saveUserOrder(UserOrderEntity userOrder);
    List<UserOrderEntity> findByOrderStatus(int orderStatus, Pageable pageable);
    InvokeLogEntity findByOrderNoAndApiIdAndStatus(String orderNo, Long apiId, byte status);
    void saveLoanFlowInvokeLog(List<InvokeLogEntity> invokeLogs, UserOrderEntity userOrder);
    void saveLoanFlowInvokeLog(InvokeLogEntity invokeLog, UserOrderEntity userOrder);
    void saveLoanFlowInvokeList(List<InvokeLogEntity> invokeLogs);
}
