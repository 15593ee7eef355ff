/*
 * Keeps one statistics document under a fixed id and updates its counters and sync status in
 * place. create, update and find all force or look up that id, so this manager works with that
 * document alone. incRequests and updateSync change fields through upserts instead of reading and
 * saving. getDatabaseStatistics reports collStats figures for each collection in the database.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.CommonbaseInfo;
import com.pelvora.wnam.reports.DatabaseInfo;
import com.pelvora.wnam.repository.CommonbaseInfoRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class CommonbaseInfoManager extends BaseManager<CommonbaseInfo>
{
	private static final String ID = "commonbaseInfoID";

	@Autowired
	private CommonbaseInfoRepository repository;
	@Autowired
	private MongoTemplate mongoOperations;

	public CommonbaseInfoRepository getRepository()
	{
		return repository;
	}

	@Override
	public CommonbaseInfo create(CommonbaseInfo t)
	{
		return update(t);
	}

	public CommonbaseInfo update(CommonbaseInfo t)
	{
		// Any incoming id is replaced, so saving always overwrites the one document.
		t.setId(ID);
		return getRepository().save(t);
	}

	public CommonbaseInfo find()
	{
		// If the document is missing, an empty one is saved and returned, so callers never get
		// null.
		return getRepository().findById(ID).orElseGet(() -> update(new CommonbaseInfo()));
	}

	public void incRequests(boolean success)
	{
		Update update = new Update();
		update.inc("requests", 1);
		if (success) {
			update.inc("successResponse", 1);
		}

		// Upsert creates the document if it does not exist yet, and $inc adds without a prior
		// read. One call with success true raises requests and successResponse by 1 each.
		mongoOperations.upsert(
			new Query(Criteria.where("_id").is(ID)),
			update,
			CommonbaseInfo.class
		);
	}

	public void updateSync(boolean success, int count)
	{
		Update update = new Update();
		// lastSync holds epoch milliseconds.
		update.set("lastSync", System.currentTimeMillis());
		update.set("sentCustomers", count);
		update.set("status", success);

		mongoOperations.upsert(
			new Query(Criteria.where("_id").is(ID)),
			update,
			CommonbaseInfo.class
		);
	}

	public List<DatabaseInfo> getDatabaseStatistics()
	{
		List<DatabaseInfo> di = new ArrayList<>();

		Set<String> collectionNames = mongoOperations.getCollectionNames();

    	for (String n : collectionNames) {
    		Document stats = mongoOperations.getDb().runCommand(new Document("collStats", n));
    		DatabaseInfo info = new DatabaseInfo();
    		info.setName(n);
    		info.setSize(((Number) stats.get("size")).longValue());
    		info.setCount(((Number) stats.get("count")).longValue());
    		info.setDiskSize(((Number) stats.get("storageSize")).longValue());
    		
    		di.add(info);
    	}

    	// Sorted by getSizeL in descending order, so the largest collection comes first.
    	di.sort((o1, o2) -> Long.compare(o2.getSizeL(), o1.getSizeL()));

		return di;
	}
}
