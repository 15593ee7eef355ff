/*
 * Repository for WirelessAccessPoint documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.WirelessAccessPoint;

public interface WirelessAccessPointRepository extends BaseRepository<WirelessAccessPoint> {

}
