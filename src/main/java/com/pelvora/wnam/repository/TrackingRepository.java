/*
 * Repository for Tracking documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.Tracking;

public interface TrackingRepository extends BaseRepository<Tracking> {
}
