/*
 * Repository for AdStat documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdStat;

public interface AdStatRepository extends BaseRepository<AdStat> {
}
