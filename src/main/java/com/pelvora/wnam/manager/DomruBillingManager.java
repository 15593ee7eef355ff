/*
 * Manager for DomruBilling documents, with a lookup by code through DomruBillingRepository.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.repository.DomruBillingRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomruBillingManager extends BaseManager<DomruBilling> {

    @Autowired
    private DomruBillingRepository repository;

    @Override
    public DomruBillingRepository getRepository() {
        return repository;
    }

    public DomruBilling findByCode(String code) {
        return repository.findByCode(code);
    }
}
