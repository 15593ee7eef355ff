/*
 * Repository for MobileDevice documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.MobileDevice;

public interface MobileDeviceRepository extends BaseRepository<MobileDevice> {
}
