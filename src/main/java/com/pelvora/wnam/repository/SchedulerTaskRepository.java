/*
 * Repository for SchedulerTask documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.SchedulerTask;

public interface SchedulerTaskRepository extends BaseRepository<SchedulerTask> {
}
