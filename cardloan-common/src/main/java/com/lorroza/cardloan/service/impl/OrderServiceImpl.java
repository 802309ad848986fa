/*
 * Spring service that gives callers order and invoke-log lookups and saves, each one delegating to
 * a repository. The saveLoanFlow methods wrap their writes in one transaction, so the logs and the
 * order's status change commit together or not at all. The single-entity saves return the
 * repository's result, which carries the generated id after an insert.
 */
package com.lorroza.cardloan.service.impl;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.repository.InvokeLogRepository;
import com.lorroza.cardloan.repository.UserOrderRepository;
import com.lorroza.cardloan.service.OrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderServiceImpl implements OrderService {

    @Autowired
    private InvokeLogRepository invokeLogRepository;

    @Autowired
    private UserOrderRepository userOrderRepository;

    @Override
    public UserOrderEntity findByOrderNoAndOrderStatus(String orderNo, int orderStatus) {
        // Returns null when no order has this number in this status, so a caller can use it to
        // check a status before it acts.
        return userOrderRepository.findByOrderNoAndOrderStatus(orderNo, orderStatus);
    }

    @Override
    public UserOrderEntity findByOrderNo(String orderNo) {
        return userOrderRepository.findByOrderNo(orderNo);
    }

    @Override
    public InvokeLogEntity saveInvokeLog(InvokeLogEntity invokeLog) {
        return invokeLogRepository.save(invokeLog);
    }

    @Override
    public UserOrderEntity saveUserOrder(UserOrderEntity userOrder) {
        return userOrderRepository.save(userOrder);
    }

    @Override
    public List<UserOrderEntity> findByOrderStatus(int orderStatus, Pageable pageable) {
        // The Pageable limits how many orders come back, so one status can be worked through in
        // batches.
        return userOrderRepository.findByOrderStatus(orderStatus, pageable);
    }

    @Override
    public InvokeLogEntity findByOrderNoAndApiIdAndStatus(String orderNo, Long apiId, byte status) {
        return invokeLogRepository.findByOrderNoAndApiIdAndStatus(orderNo, apiId, status);
    }

    @Override
    @Transactional
    public void saveLoanFlowInvokeLog(List<InvokeLogEntity> invokeLogs, UserOrderEntity userOrder) {
        // The logs are written before the order. If either write fails with a runtime exception,
        // neither is committed.
        invokeLogRepository.save(invokeLogs);
        userOrderRepository.save(userOrder);
    }

    @Override
    @Transactional
    public void saveLoanFlowInvokeLog(InvokeLogEntity invokeLog, UserOrderEntity userOrder) {
        invokeLogRepository.save(invokeLog);
        userOrderRepository.save(userOrder);
    }

    @Override
    @Transactional
    public void saveLoanFlowInvokeList(List<InvokeLogEntity> invokeLogs) {
        // Transactional, so a failure part-way through the list leaves none of its logs saved.
        invokeLogRepository.save(invokeLogs);
    }
}
