/*
 * Stores and queries command log entries in MongoDB. create drops entries whose logging is
 * switched off by two flags, one for AUTH and ACCT and one for commands prefixed AD-, and
 * otherwise delegates to the base create. findByFilter builds a query from a time range, a command
 * pattern and ip, mac or phone values, and returns one page with the total count.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.repository.CmdServiceLogRepository;

import java.util.ArrayList;
import java.util.Date;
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
public class CmdServiceLogManager extends BaseManager<CmdServiceLog>
{
	private boolean noauthlog;
	private boolean noadlog;

	@Autowired
	private CmdServiceLogRepository repository;

	@Autowired
	private MongoOperations mongoTemplate;

	public CmdServiceLogRepository getRepository()
	{
		return repository;
	}

	public Page<CmdServiceLog> findByCmdLike(String cmd, Pageable page)
	{
		return getRepository().findByCmdLike(cmd, page);
	}

	public void deleteFromPeriod(Date date1, Date date2)
	{
		// Both bounds are inclusive: entries whose time equals date1 or date2 are removed too.
		mongoTemplate.remove(new Query(new Criteria().andOperator(new Criteria("time").gte(date1), new Criteria("time").lte(date2))), CmdServiceLog.class);
	}

	public void setNoAuthLog(boolean b)
	{
		noauthlog = b;
	}

	public void setNoAdLog(boolean b)
	{
		noadlog = b;
	}

	public CmdServiceLog create(CmdServiceLog t)
	{
		// A suppressed entry returns null instead of the saved document. For example, cmd AD-SYNC
		// with noadlog set returns null; any other command is saved.
		if ("AUTH".equals(t.getCmd()) || "ACCT".equals(t.getCmd())) {
			if (noauthlog) {
				return null;
			}
		} else

		if (t.getCmd() != null && t.getCmd().startsWith("AD-")) {
			if (noadlog) {
				return null;
			}
		}

		return super.create(t);
	}

	public Page<CmdServiceLog> findByFilter(Date startTime, Date endTime, String cmd, Map<String,String> params, Pageable page)
	{
		Query query = new Query();
		List<Criteria> cal = new ArrayList<>();
		List<Criteria> col = new ArrayList<>();

		// The time range applies only when both ends are given; a single bound is ignored.
		if (startTime != null && endTime != null) {
			cal.add(Criteria.where("time").gte(startTime));
			cal.add(Criteria.where("time").lte(endTime));
		}

		if (cmd != null && !cmd.isEmpty()) {
			// cmd is used as a regular expression, so any command containing a match is selected.
			query.addCriteria(Criteria.where("cmd").regex(cmd));
		}

		// params must not be null; an absent key just skips its group.
		String ip = params.get("ip");

		if (ip != null && !ip.isEmpty()) {
			col.add(Criteria.where("properties.IPAddress").regex(ip));
			col.add(Criteria.where("properties.Framed-IP-Address").regex(ip));
			col.add(Criteria.where("properties.NAS-IP-Address").regex(ip));
			col.add(Criteria.where("properties.IP").regex(ip));
			// Each value forms one OR group over several property fields, and col is cleared so
			// the next group starts empty. All groups are then ANDed with the time range: with ip
			// and mac given, an entry must match ip in one of four fields and mac in one of three.
			cal.add(new Criteria().orOperator(col.toArray(new Criteria[col.size()])));
			col.clear();
		}

		String mac = params.get("mac");

		if (mac != null && !mac.isEmpty()) {
			col.add(Criteria.where("properties.MAC").regex(mac));
			col.add(Criteria.where("properties.Called-Station-Id").regex(mac));
			col.add(Criteria.where("properties.Calling-Station-Id").regex(mac));
			cal.add(new Criteria().orOperator(col.toArray(new Criteria[col.size()])));
			col.clear();
		}

		String phone = params.get("phone");

		if (phone != null && !phone.isEmpty()) {
			col.add(Criteria.where("properties.Phone").regex(phone));
			col.add(Criteria.where("properties.User-Name").regex(phone));
			cal.add(new Criteria().orOperator(col.toArray(new Criteria[col.size()])));
			col.clear();
		}

		if (cal.size() > 0) {
			query.addCriteria(new Criteria().andOperator(cal.toArray(new Criteria[cal.size()])));
		}

		// Counted before paging is applied, so the total covers all matches, not just this page.
		long total = mongoTemplate.count(query, CmdServiceLog.class);

		List<CmdServiceLog> list = mongoTemplate.find(query.with(page), CmdServiceLog.class);

		return new PageImpl<>(list, page, total);
	}
}
