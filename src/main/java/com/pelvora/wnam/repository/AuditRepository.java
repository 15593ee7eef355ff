/*
 * Repository for Audit documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.Audit;

public interface AuditRepository extends BaseRepository<Audit> {

}
