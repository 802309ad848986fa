package com.lorroza.cardloan.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One row per ApiInfoEnum constant; the id is the enum's id, not generated.
 */
@Data
@Entity
@Table(name = "api_info")
public class ApiInfoEntity {
    @Id
    private Long id;
    private String uri;
    private String name;
    private byte belong;
}
