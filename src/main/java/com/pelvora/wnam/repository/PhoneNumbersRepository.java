/*
 * Repository for PhoneNumbers ranges, each tied to a code and a PhoneOperator.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.PhoneNumbers;
import com.pelvora.wnam.documents.PhoneOperator;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface PhoneNumbersRepository extends BaseRepository<PhoneNumbers> {

    /**
     * Finds the range for the country code whose from and until bounds both enclose the number; ?1
     * is used for both bounds.
     */
    @Query("{'code': ?0, 'from' : {$lte : ?1}, 'until' : {$gte : ?1} }")
    PhoneNumbers findByNumber(String countryCode, String number);

    List<PhoneNumbers> findByOperator(PhoneOperator operator);

}
