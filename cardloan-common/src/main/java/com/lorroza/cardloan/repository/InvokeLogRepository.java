/*
 * Spring Data repository for invoke log entities, with derived queries matching order number, API
 * id and status in the combinations each method name lists, plus a lookup of every log with a
 * given status.
 */
package com.lorroza.cardloan.repository;

import com.lorroza.cardloan.entity.InvokeLogEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InvokeLogRepository extends CrudRepository<InvokeLogEntity, Long> {
    InvokeLogEntity findByApiIdAndStatus(Long apiId, byte status);
    InvokeLogEntity findByOrderNoAndApiIdAndStatus(String orderNo, Long apiId, byte status);
    List<InvokeLogEntity> findByStatus(int status);

    InvokeLogEntity findByOrderNoAndApiId(String orderNo,Long apiId);    

}
