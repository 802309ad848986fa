/*
 * JPA row of table cardloan_user holding a user's external userId, mobile phone and id card
 * number. The id comes from the database identity column.
 */
package com.lorroza.cardloan.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "cardloan_user")
public class UserEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String userId;
    private String mobilePhone;
    private String idCard;
}
