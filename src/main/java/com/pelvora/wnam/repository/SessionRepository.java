/*
 * Repository for Session documents, with a paged history per mac and a list of active sessions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Session;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;

public interface SessionRepository extends BaseRepository<Session> {
    Page<Session> findByMac(String mac, Pageable pageable);

    /**
     * A session counts as active while its endTime is still 0.
     */
    @Query("{'endTime' : 0}")
    List<Session> findActive();
}
