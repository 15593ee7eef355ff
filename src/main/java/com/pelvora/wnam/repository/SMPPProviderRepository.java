/*
 * Repository for SMPPProvider documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.SMPPProvider;

public interface SMPPProviderRepository extends BaseRepository<SMPPProvider> {
}
