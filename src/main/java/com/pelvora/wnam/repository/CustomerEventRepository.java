/*
 * Repository for CustomerEvent documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.CustomerEvent;

public interface CustomerEventRepository extends BaseRepository<CustomerEvent> {

}
