/*
 * Repository for DomruBilling documents, adding a lookup of one document by its code.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.DomruBilling;

import org.springframework.data.mongodb.repository.Query;

public interface DomruBillingRepository extends BaseRepository<DomruBilling>{

    @Query("{'code' : ?0}")
    DomruBilling findByCode(String code);

}
