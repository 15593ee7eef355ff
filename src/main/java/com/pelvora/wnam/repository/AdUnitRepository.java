/*
 * Repository for AdUnit documents, adding a paged Spring Data query that matches when key or name
 * is like the given pattern.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdUnit;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AdUnitRepository extends BaseRepository<AdUnit>{
    Page<AdUnit> findByKeyLikeOrNameLike(String key, String name, Pageable pageable);


}
