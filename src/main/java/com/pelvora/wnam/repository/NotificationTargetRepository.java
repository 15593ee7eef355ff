/*
 * Repository for NotificationTarget documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.NotificationTarget;

public interface NotificationTargetRepository extends BaseRepository<NotificationTarget> {
}
