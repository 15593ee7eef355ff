/*
 * Manages ad units and keeps sites consistent when a unit is deleted. On startup it writes three
 * fixed page units, and removing a unit also strips it from sites through SiteManager.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AdUnit;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.AdUnitRepository;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class AdUnitManager extends BaseManager<AdUnit> {

    @Autowired
    private AdUnitRepository repository;

    @Autowired
    private SiteManager siteManager;

    /**
     * Because the ids are fixed, each start rewrites the same three documents instead of adding
     * copies.
     */
    @PostConstruct
    public void init() {
        AdUnit au = new AdUnit();
        au.setId("id9998");
        au.setKey("9998");
        au.setName("Страница ввода номера телефона");
        repository.save(au);

        au = new AdUnit();
        au.setId("id9999");
        au.setKey("9999");
        au.setName("Страница ввода кода из СМС");
        repository.save(au);

        au = new AdUnit();
        au.setId("id9997");
        au.setKey("9997");
        au.setName("Страница перенаправления");
        repository.save(au);
    }

    public Page<AdUnit> findLike(String value, Pageable pageable) {
        // The same pattern is matched against both key and name, and a unit matching either one is
        // returned.
        return getRepository().findByKeyLikeOrNameLike(value, value, pageable);
    }

    @Override
    public AdUnitRepository getRepository() {
        return repository;
    }

    @Override
    public void remove(String id) {
        // A DependException from the base removal is ignored here, so site cleanup still runs. The
        // other overload lets the exception propagate and skips the cleanup.
        try {
            super.remove(id);
        } catch (DependException ignored) {
        }
        siteManager.removeAdUnit(id);
    }

    @Override
    public void remove(AdUnit adUnit) throws DependException {
        super.remove(adUnit);
        siteManager.removeAdUnit(adUnit.getId());
    }

}
