/*
 * Repository for AppParameter documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.AppParameter;

public interface AppParameterRepository extends BaseRepository<AppParameter> {
}
