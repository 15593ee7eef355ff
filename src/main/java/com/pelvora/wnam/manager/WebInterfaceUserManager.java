/*
 * Manages web interface user accounts stored in MongoDB. At startup it updates stored records:
 * users with no enabled field are enabled, and role names OPERATOR_LIM, PROVIDER_MANAGER and
 * CLIENT_MANAGER are rewritten without the underscore. Repeated starts leave already updated
 * records unchanged. Other methods query users by role, agent or client, or set a single field by
 * id.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.repository.BaseRepository;
import com.pelvora.wnam.repository.WebInterfaceUserRepository;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class WebInterfaceUserManager extends BaseManager<WebInterfaceUser> {

    @Autowired
    private WebInterfaceUserRepository repository;
    @Autowired
    private MongoOperations mongoOperations;
    
    @PostConstruct
    void init() {
        // Each updateMulti changes only matching documents, so records already updated are
        // untouched.
        mongoOperations.updateMulti(new Query(Criteria.where("enabled").exists(false)), new Update().set("enabled", true), WebInterfaceUser.class);
        mongoOperations.updateMulti(new Query(Criteria.where("role").is("OPERATOR_LIM")), new Update().set("role", "OPERATORLIM"), WebInterfaceUser.class);
        mongoOperations.updateMulti(new Query(Criteria.where("role").is("PROVIDER_MANAGER")), new Update().set("role", "PROVIDERMANAGER"), WebInterfaceUser.class);
        mongoOperations.updateMulti(new Query(Criteria.where("role").is("CLIENT_MANAGER")), new Update().set("role", "CLIENTMANAGER"), WebInterfaceUser.class);
    }

    @Override
    public BaseRepository<WebInterfaceUser> getRepository() {
	return repository;
    }

    @Override
    public WebInterfaceUser create(WebInterfaceUser t) {
        // Every created user gets its creation time in milliseconds.
        t.setCreateDate(System.currentTimeMillis());
        return super.create(t);
    }

    public Collection<WebInterfaceUser> findByRole(WebInterfaceUser.Role role) {
	// The role is matched by its enum name as stored.
	return mongoOperations.find(new Query(Criteria.where("role").is(role.name())), WebInterfaceUser.class);
    }

    public Collection<WebInterfaceUser> findByRoles(Collection<String> roles) {
	return mongoOperations.find(new Query(Criteria.where("role").in(roles)), WebInterfaceUser.class);
    }

    public Collection<WebInterfaceUser> getAdvAgents() {
	return mongoOperations.find(new Query(Criteria.where("role").is(WebInterfaceUser.Role.ADVAGENT)), WebInterfaceUser.class);
    }

    public List<WebInterfaceUser> findByAgent(String agentId) {
	// Only advertisers linked to the given agent are returned.
	return mongoOperations.find(new Query(Criteria.where("agentId").is(agentId).and("role").is(WebInterfaceUser.Role.ADVERTISER)), WebInterfaceUser.class);
    }

    public List<WebInterfaceUser> findByClients(Collection<String> bclients) {
	// Only client managers whose bclient is in the given collection are returned.
	return mongoOperations.find(new Query(Criteria.where("bclient").in(bclients).and("role").is(WebInterfaceUser.Role.CLIENTMANAGER)), WebInterfaceUser.class);
    }
    
    public void updateBClient(String id, String bclient) {
	// Sets only this field on the document with this id without loading it; an unknown id changes
	// nothing.
	mongoOperations.updateFirst(new Query(Criteria.where("_id").is(id)), Update.update("bclient", bclient), WebInterfaceUser.class);
    }
    
    public void updateToken(WebInterfaceUser user) {
	// Writes only the user's yaToken and leaves all other stored fields as they are.
	mongoOperations.updateFirst(new Query(Criteria.where("_id").is(user.getId())), Update.update("yaToken", user.getYaToken()), WebInterfaceUser.class);
    }
    
    public void updateSegment(WebInterfaceUser user) {
	// Writes only the user's yaSegment and leaves all other stored fields as they are.
	mongoOperations.updateFirst(new Query(Criteria.where("_id").is(user.getId())), Update.update("yaSegment", user.getYaSegment()), WebInterfaceUser.class);
    }
}
