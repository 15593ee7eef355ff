/*
 * Repository for SmsStat documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.SmsStat;

public interface SmsStatRepository extends BaseRepository<SmsStat>{

}
