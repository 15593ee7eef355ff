/*
 * Records audit entries for user actions and searches them. Each event helper builds an Audit from
 * the user's id and last IP, adds the object type or the documents before and after the change,
 * and stores it through create. findLike turns a map of optional filters into a MongoDB query and
 * returns one page together with the total number of matches.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.Audit;
import com.pelvora.wnam.documents.NamedDocument;
import com.pelvora.wnam.repository.AuditRepository;
import com.pelvora.wnam.repository.BaseRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AuditManager extends BaseManager<Audit> {
    
    @Autowired
    private AuditRepository repository;

    @Autowired
    private MongoOperations mongoTemplate;
    
    @Override
    public BaseRepository<Audit> getRepository() {
        return repository;
    }

    /**
     * user must be non-null; its id and last known IP identify who acted and from where.
     */
    public void addEvent(Audit.EventType event, WebInterfaceUser user) {
        Audit audit = new Audit(event, user.getId(), user.getLastIp());
        create(audit);
    }

    public void addEvent(Audit.EventType event, WebInterfaceUser user, String objType) {
        Audit audit = new Audit(event, user.getId(), user.getLastIp());
        audit.setObjType(objType);
        create(audit);
    }

    public void createEvent(WebInterfaceUser user, NamedDocument obj) {
        // A creation has no previous state, so old is null.
        create(new Audit(Audit.EventType.CREATE, user.getId(), user.getLastIp(), null, obj));
    }

    public void updateEvent(WebInterfaceUser user, NamedDocument old, NamedDocument obj) {
        // Both the previous and the new document are kept, so the entry shows what changed.
        create(new Audit(Audit.EventType.UPDATE, user.getId(), user.getLastIp(), old, obj));
    }

    public void deleteEvent(WebInterfaceUser user, NamedDocument obj) {
        // A deletion keeps the removed document as old, and new is null.
        create(new Audit(Audit.EventType.DELETE, user.getId(), user.getLastIp(), obj, null));
    }

    public Page<Audit> findLike(Map<String, Object> params, Pageable pageable) {
        Query query = new Query();
        if (params.containsKey("userId")) {
            // userId, ip and name are case-insensitive prefix matches. The filter value is put
            // into the regular expression as given, so characters such as . or * act as pattern
            // syntax.
            query.addCriteria(new Criteria("userId").regex("^" + params.get("userId"), "i"));
        }
        if (params.containsKey("ip")) {
            query.addCriteria(new Criteria("ip").regex("^" + params.get("ip"), "i"));
        }
        if (params.containsKey("eventType")) {
            query.addCriteria(new Criteria("eventType").is(params.get("eventType")));
        }
        if (params.containsKey("objType")) {
            query.addCriteria(new Criteria("objType").is(params.get("objType")));
        }
        // The time range applies only when both bounds are present: startTime is inclusive and
        // endTime exclusive.
        if (params.containsKey("startTime") && params.containsKey("endTime")) {
            query.addCriteria(new Criteria().andOperator(
                    new Criteria("time").gte(params.get("startTime")),
                    new Criteria("time").lt(params.get("endTime"))
            ));
        }
        if (params.containsKey("name")) {
            query.addCriteria(new Criteria("name").regex("^" + params.get("name"), "i"));
        }
        // Counted before paging so the total covers every match; query.with(pageable) then applies
        // skip, limit and sort for this page.
        long total = mongoTemplate.count(query, Audit.class);
        List<Audit> list = mongoTemplate.find(query.with(pageable), Audit.class);
        Page<Audit> page = new PageImpl<>(list, pageable, total);
        return page;
    }
}
