/*
 * Repository for Counter documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.Counter;

public interface CountersRepository extends BaseRepository<Counter> {
}
