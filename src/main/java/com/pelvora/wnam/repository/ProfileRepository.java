/*
 * Repository for Profile documents, with an exact name lookup and a paged search on a name
 * pattern.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Profile;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ProfileRepository extends BaseRepository<Profile> {

    Profile findByName(String profileName);
    Page<Profile> findByNameLike(String name, Pageable pageable);

}
