/*
 * JPA row of table user_order that tracks one loan order's progress. A new entity starts with
 * orderStatus LoanEnum.order_init and orderId "0". Its id is assigned by the database identity
 * column.
 */
package com.lorroza.cardloan.entity;

import com.lorroza.cardloan.enums.LoanEnum;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * orderNo is Face's order number, orderId WeiJie's applyId ("0" until WeiJie gives one).
 */
@Data
@Entity
@Table(name = "user_order")
public class UserOrderEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String orderNo;
    private String orderId = "0";
    private String userId;
    private String payChannelId;
    /**
     * Stored as the int code of a LoanEnum constant, not as the enum itself.
     */
    private int orderStatus = LoanEnum.order_init.code;
}
