/*
 * Repository for SessionsHistory entries, reading entries at an exact time and deleting those
 * later than a time.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.SessionsHistory;

import java.util.List;

public interface SessionsHistoryRepository extends BaseRepository<SessionsHistory> {
    void deleteByTimeAfter(long time);

    List<SessionsHistory> findByTime(long time);
}
