/*
 * Spring Data repository for API metadata entities, looked up by the byte belong value together
 * with the request URI.
 */
package com.lorroza.cardloan.repository;

import com.lorroza.cardloan.entity.ApiInfoEntity;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApiInfoRepository extends CrudRepository<ApiInfoEntity, Long> {
    ApiInfoEntity findByBelongAndUri(byte belong, String uri);
}
