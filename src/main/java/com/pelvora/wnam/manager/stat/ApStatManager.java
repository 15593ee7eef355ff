/*
 * Builds access point availability figures from the stat table. findStats groups the rows in a
 * time window by MAC and name to get a status count, a status sum and their percentage, and
 * indexes them by MAC. It then reads the newest row of each MAC and copies that row's online flag
 * and timestamp into the matching entry. findApStats returns one MAC's rows in a window. Both turn
 * the millisecond inputs into whole seconds for to_timestamp.
 */
package com.pelvora.wnam.manager.stat;

import com.pelvora.wnam.reports.ApAvailabilityCount;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ApStatManager {
	
	@Autowired
	private NamedParameterJdbcTemplate template = null;
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * The list returned is the one from the first query, so it stays in name order. The map holds
	 * the same objects, and the second loop updates them in place.
	 */
	public List<ApAvailabilityCount> findStats(long startTime, long endTime){
		
		// Dividing by 1000 turns milliseconds into seconds, so 1700000000500 becomes 1700000000
		// and the sub-second part is dropped.
		String query ="select distinct(mac),name,count(status),sum(status) from stat where ts between to_timestamp("
				+ ((long)startTime/1000)+") and to_timestamp("+((long)endTime/1000)+") group by mac,name order by name";
		List<ApAvailabilityCount> aplist = template.query(query,new StatCountRowMapper());
		// Keyed by MAC so that each newest-row result can find its grouped entry. Changes made
		// through the map show up in aplist because both hold the same objects.
		Map<String,ApAvailabilityCount> apmap = new HashMap<>(aplist.size());
		for (ApAvailabilityCount ac : aplist ){
			apmap.put(ac.getApMac(), ac);
		}
		query = "select distinct on (mac) mac,extract(epoch from ts),ctrl,status,userall,user5g,sta from stat"
				+" order by mac, ts desc";
		
		List<ApAvailabilityCount> apstat = template.query(query,new StatInfoRowMapper());
		// one row per access point, its newest, so only the latest record per access point is taken
		for (ApAvailabilityCount as : apstat){
			ApAvailabilityCount ac = apmap.get(as.getApMac());
			// Skips MACs that had no rows in the window, and entries whose last check is already
			// set.
			if(ac==null || ac.getLastChecked()>0) continue;
			ac.setOnlineNow(as.isOnlineNow());
			ac.setLastChecked(as.getLastChecked());
		}
		return aplist;
	}

	public static class StatCountRowMapper implements RowMapper<ApAvailabilityCount>{
		@Override
		public ApAvailabilityCount mapRow(ResultSet rs,int arg1) throws SQLException {
			ApAvailabilityCount ac = new ApAvailabilityCount(rs.getString(1),rs.getString(2));
			ac.setStatusCount(rs.getInt(3));
			ac.setStatusSum(rs.getInt(4));
			// Percentage of status sum over status count; for example, a sum of 7 and a count of
			// 10 give 70.
			ac.setAvailability(100 * ac.getStatusSum() / ac.getStatusCount());
			return ac;
		}	
	}
	
	/**
	 * Maps a stat row to a MAC with an empty name. The online flag is true when the status column
	 * is above zero, and the row's epoch seconds become the last-checked time.
	 */
	public static class StatInfoRowMapper implements RowMapper<ApAvailabilityCount>{
		@Override
		public ApAvailabilityCount mapRow(ResultSet rs,int arg1) throws SQLException {
			ApAvailabilityCount ac = new ApAvailabilityCount(rs.getString(1),"");
			ac.setOnlineNow(rs.getInt(4)>0);
			ac.setLastChecked(rs.getLong(2));
			return ac;
		}
	}

	/**
	 * Returns the stat rows for one MAC between the two times, which are in milliseconds, newest
	 * first, with an empty name.
	 */
	public List<ApAvailabilityCount> findApStats(final long startTime, final long endTime, final String mac) {
		
		String query ="select mac,extract(epoch from ts),ctrl,status,userall,user5g,sta from stat where mac=:mac"
				+" and ts between to_timestamp(:start) and to_timestamp(:end) order by ts desc";
		Map<String, Object> params = new HashMap<>();
		params.put("mac", mac);
		// Integer division to seconds, the same conversion findStats uses before to_timestamp.
		params.put("start", startTime / 1000);
		params.put("end", endTime / 1000);
		
		List<ApAvailabilityCount> aplist = template.query(query,params,new StatInfoRowMapper());
		
		return aplist;
	}
	
	public ApStatManager(){
	}
}
