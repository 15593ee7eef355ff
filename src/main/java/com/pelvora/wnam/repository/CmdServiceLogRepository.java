/*
 * Repository for CmdServiceLog entries, adding a paged search by a pattern on the cmd field.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.CmdServiceLog;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CmdServiceLogRepository extends BaseRepository<CmdServiceLog>{
    Page<CmdServiceLog> findByCmdLike(String cmd, Pageable pageable);


}
