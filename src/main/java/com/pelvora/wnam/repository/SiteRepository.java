/*
 * Repository for Site documents, inheriting everything from BaseRepository without additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.Site;

public interface SiteRepository  extends BaseRepository<Site>{

}
