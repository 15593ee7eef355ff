/*
 * Manages ad block pages: it deletes pages in bulk by id during block removal and sets a page's
 * main flag directly in MongoDB.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.AdvBlockPage;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.AdvBlockPageRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class AdvBlockPageManager extends BaseManager<AdvBlockPage> {

    @Autowired
    private AdvBlockPageRepository repository;

    @Autowired
    private MongoOperations mongoTemplate;

    @Override
    public AdvBlockPageRepository getRepository() {
        return repository;
    }

    public void deleteAll(Collection<String> ids) {
        // A DependException is dropped for each id separately, so one page that cannot be removed
        // does not stop the others.
        for (String id : ids) {
            try {
                remove(id);
            } catch (DependException ignored) {
            }
        }
    }

    public void setMainPage(String pageId, boolean main) {
        Criteria criteria = new Criteria();
        // Only the main field of the page with this id changes. Other pages of the same block keep
        // their flag, so making one page main does not clear the flag on a previous one.
        mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(pageId)), Update.update("main", main), AdvBlockPage.class);
    }
}
