/*
 * Spring Data repository for users, found either by user id or by mobile phone and ID card
 * together.
 */
package com.lorroza.cardloan.repository;

import com.lorroza.cardloan.entity.UserEntity;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends CrudRepository<UserEntity, Long> {
    UserEntity findByMobilePhoneAndIdCard(String mobilePhone, String idCard);
    UserEntity findByUserId(String userId);
}
