/*
 * Repository for AuthMethod documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.AuthMethod;

public interface AuthMethodRepository extends BaseRepository<AuthMethod> {

}
