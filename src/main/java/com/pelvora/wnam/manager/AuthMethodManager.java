/*
 * Maps authentication method ids to the set of access methods their access-point settings use.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.documents.AuthMethod;
import com.pelvora.wnam.repository.AuthMethodRepository;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthMethodManager extends BaseManager<AuthMethod> {

    @Autowired
    private AuthMethodRepository repository;
    
    @Override
    public AuthMethodRepository getRepository() {
        return repository;
    }

    public Set<AccessMethod> getTypes(List<String> methodIds) {
        // Ids not found are skipped. The EnumSet keeps each access method once, however many
        // methods share it. Each AuthMethod found must have a non-null getAp().
        Set<AccessMethod> accessMethods = EnumSet.noneOf(AccessMethod.class);
        for (AuthMethod m : repository.findAllById(methodIds)) {
            if (m != null) {
                accessMethods.add(m.getAp().getMethod());
            }
        }
        return accessMethods;
    }
}
