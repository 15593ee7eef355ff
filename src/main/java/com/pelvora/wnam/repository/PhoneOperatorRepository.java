/*
 * Repository for PhoneOperator documents, listing the operators of a region or finding one by
 * region and name.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.PhoneOperator;

import java.util.List;

public interface PhoneOperatorRepository extends BaseRepository<PhoneOperator> {
    List<PhoneOperator> findByRegion(String region);

    PhoneOperator findByRegionAndName(String region, String name);
}
