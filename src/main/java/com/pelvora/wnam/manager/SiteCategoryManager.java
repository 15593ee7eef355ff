/*
 * Manages SiteCategory documents through SiteCategoryRepository, adding a lookup of a category by
 * its name on top of BaseManager.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.SiteCategory;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.SiteCategoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SiteCategoryManager extends BaseManager<SiteCategory> {

	@Autowired
	private SiteCategoryRepository repository;

	@Override
	public BaseRepository<SiteCategory> getRepository() {
		return repository;
	}

	public SiteCategory findByCategory(String categoryName) {
		// Passes the name straight to the repository query, with no null check or caching here.
		return repository.findByCategory(categoryName);
	}

}
