/*
 * Repository for Customer documents, looked up by mac, phone, login, profile or adLogin, plus
 * queries for validated and not-exported customers.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Customer;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;

public interface CustomerRepository extends BaseRepository<Customer> {

    Customer findFirstByMac(String mac);

    List<Customer> findByProfile(String profile);

    Customer findByLogin(String username);

    List<Customer> findAllByAdLogin(String adLogin);

    /**
     * Returns one customer for an adLogin, while findAllByAdLogin returns every customer sharing
     * it.
     */
    Customer findByAdLogin(String adLogin);

    @Query("{'mac' : '00:00:00:00:00:00', 'adLogin' :  ?0}")
    Customer findByAdLoginNoMac(String adLogin);

    Customer findFirstByPhone(String phone);

    /**
     * A customer counts as validated once lastValidateDate is greater than zero.
     */
    @Query("{'lastValidateDate' : {$gt : 0}}")
    List<Customer> findValidate();

    /**
     * A customer counts as not exported when imported is absent or zero; paging lets callers work
     * through them in batches.
     */
    @Query("{ $or: [  { imported: { $exists: false}}, {'imported' : 0}] }")
    Page<Customer> findNotExported(Pageable pageable);

}
