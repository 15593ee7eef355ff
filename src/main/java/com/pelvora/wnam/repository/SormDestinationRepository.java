/*
 * Repository for SormDestination documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.SormDestination;

public interface SormDestinationRepository extends BaseRepository<SormDestination> {
}
