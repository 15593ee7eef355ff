/*
 * Manages advertising companies, mostly by passing status and advertiser queries to the
 * repository. The counting methods load the matching companies and return the list size.
 * AdvBlockManager checks getCountByBlock before deleting a block, and removing a company first
 * deletes its history entries.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.AdvCompanyRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdvCompanyManager extends BaseManager<AdvCompany> {

    @Autowired
    private AdvCompanyRepository repository;

    @Autowired
    private AdvHistoryManager advHistoryManager;

    @Override
    public AdvCompanyRepository getRepository() {
        return repository;
    }

    public Collection<AdvCompany> findActive(Collection<String> advertisers) {
        return repository.findActive(advertisers);
    }

    public Collection<AdvCompany> findInactive(Collection<String> advertisers) {
        return repository.findInactive(advertisers);
    }

    public Collection<AdvCompany> findCompleted(Collection<String> advertisers) {
        return repository.findCompleted(advertisers);
    }

    public Collection<AdvCompany> findAll(Collection<String> advertisers) {
        return repository.findAll(advertisers);
    }

    /**
     * In this query, active for one advertiser means status RUNNING.
     */
    public Collection<AdvCompany> findActive(String advertiser) {
        return repository.findByAdvertiserAndStatus(advertiser, AdvCompany.AdvCompanyStatus.RUNNING);
    }

    public Collection<AdvCompany> findAll(String advertiser) {
        return repository.findByAdvertiser(advertiser);
    }

    /**
     * Counts by loading the whole findCount result and taking its size.
     */
    public int getCountByAdvertiser(String advertiser) {
        return repository.findCount(advertiser).size();
    }

    public int getCountByBlock(String blockId) {
        return repository.findByBlockId(blockId).size();
    }

    @Override
    public void remove(AdvCompany company) throws DependException {
        // History entries are deleted before the company, so if the base removal then throws
        // DependException, the history is already gone.
        advHistoryManager.removeByCompany(company.getId());
        super.remove(company);
    }

    public Collection<AdvCompany> findByStatus(AdvCompany.AdvCompanyStatus status) {
        return repository.findByStatus(status);
    }

    public Collection<AdvCompany> findByInactiveStatus() {
        return repository.findByInactiveStatus();
    }

}
