/*
 * Enriches sessions with data read from a UniFi controller's MongoDB, off the caller's thread.
 * submit wraps an access server, session and customer into a task and offers it to a bounded
 * queue. A single background thread started in init takes the tasks one at a time, waits five
 * seconds and then looks each one up. For a session start it sets the session's AP channel, AP MAC
 * and AP name and the customer's client id, and saves both; for a session end it only reads and
 * logs traffic counters. stop ends the worker by clearing a flag and interrupting the thread.
 */
package com.pelvora.wnam.services;

import com.mongodb.MongoClient;
import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.utils.Utils;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class UnifiService 
{
	private final Logger log    = LoggerFactory.getLogger(getClass());
	/**
	 * Capacity is 1000 with fair ordering; submit drops tasks when the queue is full rather than
	 * blocking its callers.
	 */
	private ArrayBlockingQueue<UnifiTask> task_queue;
	/**
	 * Cleared by stop; the worker checks it before each take.
	 */
	private boolean canWork = true;
	private Thread getUnifiAPThread;
	
    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private SessionManager sessionManager;

	/**
	 * Carries one lookup request; is_session_start selects which collection and fields askUnifiDb
	 * queries.
	 */
	static class UnifiTask
	{
		AccessServer as;
		Session      sess;
		boolean      is_session_start;
		Customer     cust;

		UnifiTask(AccessServer accessServer, Session session, Customer customer, boolean sessionStart)
		{
			as = accessServer;
			sess = session;
			cust = customer;
			is_session_start = sessionStart;
		}
		
		@Override
		public String toString()
		{
			return (is_session_start?"S-Start":"S-End")+", AccessServer="+as.getPlace()+":"+as.getIpOrRealIp()
					+", CUST="+sess.getMac()+", IP="+sess.getIp();
		}
	}
	
	@PostConstruct
	public void init()
	{
		task_queue = new ArrayBlockingQueue<>(1_000, true);

		Runnable getUnifiAPRunnable = ()-> {
			while (canWork)
			{
				try
				{
					// take blocks until a task arrives; an interrupt from stop during take or
					// sleep leaves the loop through the InterruptedException branch.
					UnifiTask t = task_queue.take();
					if (t.is_session_start) {
						log.debug("Task S-Start processing "+t);
					} else {
						log.debug("Task S-End processing "+t);
					}
					// Because the single thread sleeps before every lookup, tasks are handled at
					// most one per five seconds.
					Thread.sleep(5000);
					askUnifiDb(t);
					
				} catch (InterruptedException e) 
				{
					log.info("Task interrupted, exiting...");
					break; // stopping the thread
				} catch (Exception e) 
				{
					// Any other failure is logged and the loop goes on to the next task.
					log.debug("Task processing exception "+e);
				}
			}
		};
		
		getUnifiAPThread = new Thread(getUnifiAPRunnable, "UnifiService");
		getUnifiAPThread.start();
		
		log.info("UnifiService started");
	}
	
	@PreDestroy
	public void stop()
	{
		// The flag is cleared before the interrupt, so the loop condition stops the worker even if
		// the interrupt lands between two tasks.
		canWork = false;
		getUnifiAPThread.interrupt();	
	}

    
	/**
	 * Half-width, in seconds, of the window around the current time used to match assoc_time or
	 * disassoc_time; with ts 1000, matching records have 700 < time < 1300.
	 */
	private static final int DELAY = 300; 
	/**
	 * Запросить у Unifi контроллера инфу об AP
	 * 
	 * @param task
	 */
	private void askUnifiDb(UnifiTask task)
	{
		MongoClient mongo = null;
		try {
	        // Only access servers with isGetname set and type "UniFi" are queried; any other task
	        // returns before a connection is opened.
	        if (task.as==null || !task.as.isGetname() || !"UniFi".equals(task.as.getType()))
	            return;
			// A new client is opened for each task and closed on every later exit: both not-found
			// returns, the normal end and the catch.
			mongo = new MongoClient(task.as.getIpOrRealIp());
			SimpleMongoDbFactory factory = new SimpleMongoDbFactory(mongo, "ace");
			MongoTemplate template = new MongoTemplate(factory);
			
			Query query;
			Map<String, Object> map = null;
			long ts = System.currentTimeMillis()/1000;
			if (task.is_session_start) {
				// The client MAC is lowercased for matching; the AP MAC read back is uppercased
				// before it is stored on the session.
				query = new Query(new Criteria().andOperator(
						new Criteria("mac").is(task.sess.getMac().toLowerCase()), 
						new Criteria("assoc_time").lt(ts+DELAY),
						new Criteria("assoc_time").gt(ts-DELAY)
				));
				query.fields().exclude("_id");
				query.fields().include("hostname");
				query.fields().include("ap_mac");
				query.fields().include("channel");
				
				log.debug("askUnifi q1="+query.toString());
				map = template.findOne(query, Map.class, "cache_sta");

				if (map==null || map.size()==0) {
					log.debug("askUnifi controller "+task.as.getIpOrRealIp()+" MAC="+task.sess.getMac().toLowerCase()+" cached sta is not found");
					mongo.close();
					return;
				}

				String hostname = (String) map.get("hostname");
				String ap_mac = (String) map.get("ap_mac");
				// Concatenating with "" turns a missing channel into the string "null" before it
				// goes to Utils.parseInt.
				String channel = map.get("channel") +"";
				
                log.debug("askUnifi controller "+task.as.getIpOrRealIp()+" MAC="+task.sess.getMac()+" hostname='"+hostname+"' ap_mac="+ap_mac+" channel="+channel);
                
                task.sess.setAp_channel(Utils.parseInt(channel));
                if (ap_mac != null)
                    task.sess.setAp_mac(ap_mac.toUpperCase());
                // The customer is updated and saved only when the hostname is non-empty.
                if (hostname!=null && hostname.length()>0) {
                    task.cust.setClientId(hostname);
                    customerManager.update(task.cust);
                }
                
				// The AP's display name comes from the device collection, looked up by the AP MAC
				// exactly as cache_sta returned it.
				query = new Query(new Criteria("mac").is(ap_mac));
				query.fields().exclude("_id");
				query.fields().include("name");
				query.limit(1);
				
                log.debug("askUnifi q2="+query.toString());
				map = template.findOne(query, Map.class, "device");
				
				if (map!=null && map.size()!=0) {
					String apname = (String)map.get("name");
					
	                log.debug("askUnifi controller "+task.as.getIpOrRealIp()+" MAC="+task.sess.getMac().toLowerCase()+" ap_mac="+ap_mac+" ap_name="+apname+" channel="+channel);
	                task.sess.setAp_name(apname);
				}

                // The session is saved even when no device name is found, so the channel and AP
                // MAC set above are kept.
                sessionManager.update(task.sess);
			} else {
				// A session end is matched by disassoc_time in the same window; the counters found
				// are only logged next to the session's own sent and received values, and nothing
				// is saved.
				query = new Query(new Criteria().andOperator(
						new Criteria("mac").is(task.sess.getMac().toLowerCase()), 
						new Criteria("disassoc_time").lt(ts+DELAY),
						new Criteria("disassoc_time").gt(ts-DELAY)
				));
				query.fields().exclude("_id");
				query.fields().include("tx_bytes");
				query.fields().include("rx_bytes");
				query.fields().include("roam_count");
				
				log.debug("askUnifi q3="+query.toString());
				map = template.findOne(query, Map.class, "session");

				if (map==null || map.size()==0) {
					log.debug("askUnifi controller "+task.as.getIpOrRealIp()+" MAC="+task.sess.getMac()+" closed session is not found");
					mongo.close();
					return;
				}

				Long tx_bytes = (Long)(Long) map.get("tx_bytes");
				Long rx_bytes = (Long)(Long) map.get("rx_bytes");
				Integer roam_count = (Integer)(Integer) map.get("roam_count");
				
				log.debug("askUnifi Session MAC="+task.sess.getMac()+", RAD_RX="+task.sess.getReceived()+", RAD_TX="+task.sess.getSent()+", UNI_RX="+rx_bytes+", UNI_TX="+tx_bytes+", roams="+roam_count);
			}
			
			mongo.close();
			
		} catch (Exception e) {
			if (mongo != null)
				mongo.close();
			// Errors are logged and not rethrown, so the worker thread keeps running.
			log.info("askUnifi controller "+task.as.getIpOrRealIp()+" Exception "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Поставить задачу получения имени и канала 
	 * @param as
	 * @param sess
	 * @param cust
	 * @param is_start
	 */
	public void submit(AccessServer as, Session sess, Customer cust, boolean is_start)
	{
		UnifiTask t = new UnifiTask(as, sess, cust, is_start);
		log.debug("submit S-"+(is_start?"Start":"End")+" unifi task "+t);
		// offer returns at once, so callers never wait on the worker.
		if (!task_queue.offer(t))
			log.debug("UnifiTask queue is full, skipping this task");
	}
}
