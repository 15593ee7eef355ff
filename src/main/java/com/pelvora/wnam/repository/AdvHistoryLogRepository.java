/*
 * Repository for AdvHistoryLog documents, looked up by the pair of mac and blockId.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdvHistoryLog;

import org.springframework.data.mongodb.repository.Query;

public interface AdvHistoryLogRepository extends BaseRepository<AdvHistoryLog> {

    /**
     * Both values must match; ?0 binds mac and ?1 binds blockId.
     */
    @Query("{'mac' : ?0, 'blockId' : ?1}")
    AdvHistoryLog findByMacBlockId(String mac, String blockId);

}
