/*
 * Repository for Tariff documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.paidaccess.Tariff;

public interface TariffRepository extends BaseRepository<Tariff> {

}
