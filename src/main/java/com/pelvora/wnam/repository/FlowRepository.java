/*
 * Repository for Flow documents, adding a paged listing of flows by their session id.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Flow;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FlowRepository extends BaseRepository<Flow> {
    Page<Flow> findBySessionId(String sessionId, Pageable pageable);
}
