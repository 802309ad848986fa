/*
 * Spring service that persists and looks up users, orders and invoke logs for the loan flow
 * through three repositories. The two paired saves each run in one transaction, so both writes
 * commit or roll back together. The finders pass straight through to their repository.
 * checkInvokeRetry reports an API call still pending for an order as a list of zero or one log.
 */
package com.lorroza.cardloan.service.impl;

import com.lorroza.cardloan.entity.InvokeLogEntity;
import com.lorroza.cardloan.entity.UserEntity;
import com.lorroza.cardloan.entity.UserOrderEntity;
import com.lorroza.cardloan.enums.ApiInfoEnum;
import com.lorroza.cardloan.enums.InvokeLogStatusEnum;
import com.lorroza.cardloan.repository.InvokeLogRepository;
import com.lorroza.cardloan.repository.UserOrderRepository;
import com.lorroza.cardloan.repository.UserRepository;
import com.lorroza.cardloan.service.FlowService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FlowServiceImpl implements FlowService {

    @Autowired
    private InvokeLogRepository invokeLogRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private UserOrderRepository userOrderRepository;

    @Override
    @Transactional
    public void saveInvokes(InvokeLogEntity invoke, List<InvokeLogEntity> invokes) {
        invokeLogRepository.save(invoke);
        // Saves every entry of the list in the same transaction as invoke. An empty list writes
        // nothing more.
        invokeLogRepository.save(invokes);
    }

    /**
     * One user row per userId: an existing row is updated.
     */
    @Override
    @Transactional
    public void saveUserAndOrder(UserEntity user, UserOrderEntity userOrder) {
        UserEntity dbUser = userRepository.findByUserId(user.getUserId());
        if (null != dbUser) {
            // Copying the existing row's id makes save update that row instead of inserting a
            // second user with the same userId.
            user.setId(dbUser.getId());
        }
        userRepository.save(user);
        // The order is saved after the user in the same transaction. A runtime failure here also
        // rolls back the user write.
        userOrderRepository.save(userOrder);
    }

    @Override
    public UserOrderEntity findOrderByOrderNo(String orderNo) {
        return userOrderRepository.findByOrderNo(orderNo);
    }

    @Override
    public void saveOrder(UserOrderEntity userOrder) {
        userOrderRepository.save(userOrder);
    }

    @Override
    public InvokeLogEntity findInvokeByOrderNoAndApiId(String orderNo, Long id) {
        return invokeLogRepository.findByOrderNoAndApiId(orderNo, id);
    }

    /**
     * The order's invoke of this api still in Processing, when the api may be retried.
     */
    @Override
    public List<InvokeLogEntity> checkInvokeRetry(UserOrderEntity userOrder, ApiInfoEnum apiInfoEnum) {
        // APIs without needRetry never report a pending log, so nothing is picked up again for
        // them.
        if (!apiInfoEnum.needRetry) {
            return Collections.emptyList();
        }
        // Only a log still in Processing counts. Success or Fail logs for the same API are
        // ignored.
        InvokeLogEntity invoke = invokeLogRepository.findByOrderNoAndApiIdAndStatus(userOrder.getOrderNo(), apiInfoEnum.id, InvokeLogStatusEnum.Processing.code);
        return null == invoke ? Collections.emptyList() : Collections.singletonList(invoke);
    }
}
