/*
 * Spring Data repository for user orders, with derived queries by order id, order number, user id
 * and status; findByOrderId returns a list while the others return one entity, and
 * findByOrderStatus returns one page chosen by the Pageable.
 */
package com.lorroza.cardloan.repository;

import com.lorroza.cardloan.entity.UserOrderEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserOrderRepository extends CrudRepository<UserOrderEntity, Long> {
    List<UserOrderEntity> findByOrderId(String orderId);
    UserOrderEntity findByOrderNo(String orderNo);
    UserOrderEntity findByUserId(String userId);
    UserOrderEntity findByOrderNoAndOrderStatus(String orderNo, int orderStatus);
    UserOrderEntity findByOrderNoAndOrderStatusIn(String orderNo, int orderStatus);
    List<UserOrderEntity> findByOrderStatus(int orderStatus, Pageable pageable);
}
