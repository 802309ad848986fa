package com.lorroza.cardloan.entity;

import com.lorroza.cardloan.enums.InvokeLogStatusEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One call made or received for an order. A log that is never marked otherwise stays Processing.
 */
@Data
@Entity
@Table(name = "invoke_log")
public class InvokeLogEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String orderNo;
    private Long apiId;
    @Column(columnDefinition = "text")
    private String jsonRequest;
    @Column(columnDefinition = "text")
    private String jsonResponse;
    private byte status = InvokeLogStatusEnum.Processing.code;
    @Column(columnDefinition = "text")
    private String msg;
    private int retry = 0;
}
