/*
 * Repository for Settings documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Settings;

public interface SettingsRepository extends BaseRepository<Settings>{
}
