/*
 * Repository for AdvHistoryItem documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdvHistoryItem;

public interface AdvHistoryRepository extends BaseRepository<AdvHistoryItem> {
}
