/*
 * Repository for SiteCategory documents, adding a lookup by category.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.SiteCategory;

public interface SiteCategoryRepository extends BaseRepository<SiteCategory> {
    SiteCategory findByCategory(String category);
}
