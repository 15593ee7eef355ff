/*
 * Repository for AccessServer documents, inheriting all operations from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AccessServer;

public interface AccessServerRepository extends BaseRepository<AccessServer> {
}
